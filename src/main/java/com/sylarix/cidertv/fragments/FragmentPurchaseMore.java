/*
 * Shows a single consumable item that the host activity sells. As on the default purchase screen,
 * the activity comes only from newInstance; tapping the item shows the loading state and asks the
 * activity to launch a consumable purchase, and updatePrices puts the activity's price for the
 * same product id into the label, leaving the default text when the price is null or empty.
 */
package com.sylarix.cidertv.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.activities.InAppPurchasesActivity;

public class FragmentPurchaseMore extends Fragment {
    private View mRootView;
    private InAppPurchasesActivity mActivity;

    public static FragmentPurchaseMore newInstance(InAppPurchasesActivity activity){
        FragmentPurchaseMore fragment = new FragmentPurchaseMore();
        fragment.mActivity = activity;
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_purchase_more, container, false);
        mRootView.findViewById(R.id.purchase_slot).setOnClickListener(v -> {
            mActivity.showLoading();
            mActivity.launchConsumablePurchase("com.sylarix.cidertv.slot");
        });

        updatePrices();
        return mRootView;
    }

    public void updatePrices() {
        String price = mActivity.getPrice("com.sylarix.cidertv.slot");
        Log.d("FragmentMore",price);
        if (price != null && !price.equals(""))
            ((TextView) mRootView.findViewById(R.id.price_slot)).setText(price);
    }
}
