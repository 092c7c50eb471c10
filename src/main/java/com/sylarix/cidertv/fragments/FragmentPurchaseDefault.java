/*
 * Shows the purchase screen for a monthly and a yearly subscription plus a separate paid edition,
 * while the host activity does the billing work. The activity reference is set only by newInstance
 * and is used by every button, by the options menu and by updatePrices. Subscription buttons show
 * the activity's loading state and then start a purchase by product id. The paid-edition button
 * opens a fixed web address. updatePrices reads each product's price from the activity and fills
 * the labels, showing the yearly price as a monthly amount.
 */
package com.sylarix.cidertv.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.activities.InAppPurchasesActivity;

import java.util.Locale;
import java.util.regex.Pattern;

public class FragmentPurchaseDefault extends Fragment {

    private static final String TAG = "PurchaseFragmentDefault";
    private View mRootView;
    private InAppPurchasesActivity mActivity;

    /**
     * The only place mActivity is assigned, so a fragment created any other way has a null
     * activity and every click and price update depends on it.
     */
    public static FragmentPurchaseDefault newInstance(InAppPurchasesActivity activity){
        FragmentPurchaseDefault fragment = new FragmentPurchaseDefault();
        fragment.mActivity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_purchase_default, container, false);
        mRootView.findViewById(R.id.purchase_subscription_month).setOnClickListener(v -> {
            mActivity.showLoading();
            // These product ids must match the ones updatePrices looks up, or a button and its
            // displayed price refer to different products.
            mActivity.launchSubscriptionPurchase("com.sylarix.cidertv.subscribe_monthly");
        });
        mRootView.findViewById(R.id.purchase_subscription_yearly).setOnClickListener(v -> {
            mActivity.showLoading();
            mActivity.launchSubscriptionPurchase("com.sylarix.cidertv.subscribe_year");
        });
        mRootView.findViewById(R.id.purchase_pro_version).setOnClickListener(v -> {
            Log.d(TAG, getActivity().getPackageName());
            // ACTION_VIEW hands the address to whatever app on the device resolves it.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app.appsflyer.com/com.sylarix.cidertv.pro?pid=cider_lite&c=button")));
        });

        // Runs after mRootView is assigned; updatePrices dereferences mRootView, so it cannot be
        // called before onCreateView.
        updatePrices();

        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_purchase, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem more = menu.findItem(R.id.action_purchase_more);

        // findItem returns null when the inflated menu has no such item; the item is expected to
        // have an action view, whose clicks open the extra purchase screen.
        if (more != null) {
            more.getActionView().setOnClickListener(v -> {
                mActivity.showMore();
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    public void updatePrices() {
        String price = mActivity.getPrice("com.sylarix.cidertv.subscribe_monthly");
        Log.d("FragmentDefault",price);
        // A null or empty price leaves the layout's default text in place; the same rule applies
        // to all three products.
        if (price != null && !price.equals(""))
            ((TextView) mRootView.findViewById(R.id.price_subscription_month)).setText(price);

        price = mActivity.getPrice("com.sylarix.cidertv.subscribe_year");
        if (price != null && !price.equals("")) {
            // cut ends as the index of the first digit, so for "$59.99" out1 is "$" and out2 is
            // "59.99".
            int cut = 0;
            try {
                // Skip the currency prefix up to the first digit
                while (cut < price.length()
                        && !Pattern.compile("\\d").matcher("" + price.charAt(cut)).find()) {
                    cut++;
                }
                // A price with no digits goes to the same fallback as an unparsable number,
                // showing the full price with the mo_1 label changed.
                if (cut >= price.length()) {
                    throw new NumberFormatException();
                }
                String out1 = price.substring(0, cut);
                String out2 = price.substring(cut);
                Log.d("FragmentDefault", out1 + " " + out2);
                // parseFloat throws for text such as "59,99 €", which sends the price to the
                // fallback; for 59.99 the monthly value is 59.99/12, formatted with Locale.US as
                // "5.00", giving "$5.00".
                float r = Float.parseFloat(out2);

                // Show the yearly price as a monthly amount
                price = out1 + String.format(Locale.US,"%.2f",(r/12));
                ((TextView) mRootView.findViewById(R.id.price_subscription_yearly)).setText(price);
            } catch(NumberFormatException ex) {
                ((TextView) mRootView.findViewById(R.id.mo_1)).setText(" /an");
                ((TextView) mRootView.findViewById(R.id.price_subscription_yearly)).setText(price);
            }

        }
        Log.d("FragmentDefault", price);
        price = mActivity.getPrice("com.sylarix.cidertv.buy_pro");
        if (price != null && !price.equals(""))
            ((TextView) mRootView.findViewById(R.id.price_pro)).setText(price);
    }
}
