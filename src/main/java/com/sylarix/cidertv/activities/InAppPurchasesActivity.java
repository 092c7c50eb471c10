package com.sylarix.cidertv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.PlayBilling;
import com.sylarix.cidertv.R;
import com.sylarix.cidertv.fragments.FragmentPurchaseDefault;
import com.sylarix.cidertv.fragments.FragmentPurchaseMore;
import com.sylarix.cidertv.progress.ProgressFragment;
import com.sylarix.cidertv.util.inAppBilling.IabException;
import com.sylarix.cidertv.util.inAppBilling.IabResult;

/**
 * Sells subscriptions and device slots. A paid subscription or slot ends the activity with
 * RESULT_OK and an Intent whose action ScanActivity reads.
 */
public class InAppPurchasesActivity extends AppCompatActivity {

    private static final String TAG = "InAppPurchasesActivity";
    private static final String LOADING_TAG = "loading";
    public static final String RESULT_SUBSCRIBED = "com.sylarix.cidertv.InAppPurchaseActivity.RESULT_SUBSCRIBED";
    public static final String RESULT_PURCHASED_SLOT = "com.sylarix.cidertv.InAppPurchaseActivity.RESULT_PURCHASED_SLOT";

    private String mGUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchases);
        mGUID = getIntent().getStringExtra("com.sylarix.cidertv.GUID");
        showFragment(FragmentPurchaseDefault.newInstance(this), false);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    public void showMore() {
        showFragment(FragmentPurchaseMore.newInstance(this), true);
    }

    public void showLoading() {
        new ProgressFragment().show(getSupportFragmentManager(), LOADING_TAG);
    }

    private void hideLoading() {
        Fragment loading = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (loading instanceof ProgressFragment)
            ((ProgressFragment) loading).dismissAllowingStateLoss();
    }

    /** The store's price for sku, or "" when it gives none. */
    public String getPrice(String sku) {
        String price = PlayBilling.getPrice(sku);
        return price != null ? price : "";
    }

    public void launchSubscriptionPurchase(String sku) {
        launchPurchase(sku, RESULT_SUBSCRIBED);
    }

    public void launchConsumablePurchase(String sku) {
        launchPurchase(sku, RESULT_PURCHASED_SLOT);
    }

    private void launchPurchase(String sku, String resultAction) {
        Log.d(TAG, "Purchase of " + sku + " for " + mGUID);
        PlayBilling.purchase(sku, (response, purchasedSku) -> {
            hideLoading();
            try {
                if (response != PlayBilling.RESULT_OK)
                    throw new IabException(new IabResult(response, "The purchase of " + purchasedSku + " was not paid"));
                setResult(RESULT_OK, new Intent(resultAction));
                finish();
            } catch (IabException e) {
                Log.d(TAG, e.getMessage());
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
