package com.sylarix.cidertv;

import static com.sylarix.cidertv.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.sylarix.cidertv.activities.InAppPurchasesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesActivityTest {
    private static final String MONTHLY = "com.sylarix.cidertv.subscribe_monthly";
    private static final String YEARLY = "com.sylarix.cidertv.subscribe_year";
    private static final String SLOT = "com.sylarix.cidertv.slot";

    @After
    public void tearDown() {
        for (String sku : new String[]{MONTHLY, YEARLY, SLOT}) {
            PlayBilling.setPrice(sku, null);
            PlayBilling.setPaid(sku, false);
        }
    }

    private InAppPurchasesActivity open() throws Exception {
        InAppPurchasesActivity activity = Robolectric.buildActivity(InAppPurchasesActivity.class,
                new Intent().putExtra("com.sylarix.cidertv.GUID", ScanActivityTest.GUID)).setup().get();
        settle(100);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean loading(InAppPurchasesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("loading") != null;
    }

    @Test
    public void pricesShowAsTheStoreGivesThem() throws Exception {
        InAppPurchasesActivity unpriced = open();
        assertEquals(unpriced.getString(R.string.no_price), text(unpriced, R.id.price_subscription_month));
        assertEquals(unpriced.getString(R.string.no_price), text(unpriced, R.id.price_subscription_yearly));

        PlayBilling.setPrice(MONTHLY, "$2.99");
        PlayBilling.setPrice(YEARLY, "$23.99");
        PlayBilling.setPrice(SLOT, "$0.99");
        InAppPurchasesActivity priced = open();
        assertEquals("$2.99", text(priced, R.id.price_subscription_month));
        assertEquals("$2.00", text(priced, R.id.price_subscription_yearly));

        priced.showMore();
        settle(100);
        assertEquals("$0.99", text(priced, R.id.price_slot));

        PlayBilling.setPrice(YEARLY, "23,99 €");
        InAppPurchasesActivity unparsed = open();
        assertEquals("23,99 €", text(unparsed, R.id.price_subscription_yearly));
        assertEquals(" /an", text(unparsed, R.id.mo_1));
    }

    @Test
    public void unpaidPurchaseStaysWithAMessagePaidOneReturnsItsAction() throws Exception {
        InAppPurchasesActivity activity = open();
        activity.findViewById(R.id.purchase_subscription_month).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(loading(activity));
        settle(100);
        assertFalse(loading(activity));
        assertFalse(activity.isFinishing());
        assertEquals("The purchase of " + MONTHLY + " was not paid", ShadowToast.getTextOfLatestToast());

        PlayBilling.setPaid(YEARLY, true);
        activity.findViewById(R.id.purchase_subscription_yearly).performClick();
        settle(100);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(InAppPurchasesActivity.RESULT_SUBSCRIBED, shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void moreScreenSellsASlotAndProVersionOpensItsLink() throws Exception {
        InAppPurchasesActivity activity = open();
        activity.findViewById(R.id.purchase_pro_version).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().contains("com.sylarix.cidertv.pro"));

        activity.invalidateOptionsMenu();
        settle(100);
        activity.findViewById(R.id.action_purchase_more).performClick();
        settle(100);
        assertNull(activity.findViewById(R.id.purchase_subscription_month));

        PlayBilling.setPaid(SLOT, true);
        activity.findViewById(R.id.purchase_slot).performClick();
        settle(100);
        assertEquals(InAppPurchasesActivity.RESULT_PURCHASED_SLOT, shadowOf(activity).getResultIntent().getAction());
    }
}
