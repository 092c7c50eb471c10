// Stand-in for Google Play's billing service (not on these machines, and no billing library is
// served): it knows no prices and answers every purchase as not paid. Only a test's own call to
// setPrice or setPaid changes that.
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_PAID = 1;

    public interface PurchaseListener {
        void onPurchaseFinished(int response, String sku);
    }

    private static final Map<String, String> sPrices = new HashMap<>();
    private static final Set<String> sPaid = new HashSet<>();

    /** The price the store shows for sku, or null when it has none. */
    public static synchronized String getPrice(String sku) {
        return sPrices.get(sku);
    }

    /** Answers on the main thread, as the store's purchase screen does when it closes. */
    public static void purchase(String sku, PurchaseListener listener) {
        final int response;
        synchronized (PlayBilling.class) {
            response = sPaid.contains(sku) ? RESULT_OK : RESULT_NOT_PAID;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseFinished(response, sku));
    }

    /** For tests only. */
    public static synchronized void setPrice(String sku, String price) {
        sPrices.put(sku, price);
    }

    /** For tests only. */
    public static synchronized void setPaid(String sku, boolean paid) {
        if (paid)
            sPaid.add(sku);
        else
            sPaid.remove(sku);
    }
}
