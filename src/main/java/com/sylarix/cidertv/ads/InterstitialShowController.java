/*
 * Rate-limits interstitial ads by keeping the time of the last shown ad in private
 * SharedPreferences and allowing another one only when more than 12 minutes have passed since
 * then.
 */
package com.sylarix.cidertv.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class InterstitialShowController {

    private static final long INTERSTITIAL_DELAY = TimeUnit.MINUTES.toMillis(12);
    private static final String LAST_ADS_TIME_PREF = "last_interstitial_time_prefs";
    private static final String LAST_ADS_TIME = "last_interstitial_time";

    public static boolean isNeedToShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LAST_ADS_TIME_PREF, Context.MODE_PRIVATE);

        // With no stored time the default 0 makes the difference huge, so the first check after
        // install returns true.
        long lastShowTime = prefs.getLong(LAST_ADS_TIME, 0);
        return System.currentTimeMillis() - lastShowTime > INTERSTITIAL_DELAY;
    }

    public static void interstitialShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LAST_ADS_TIME_PREF, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so a following isNeedToShow already
        // sees the new time.
        prefs.edit().putLong(LAST_ADS_TIME, System.currentTimeMillis()).apply();
    }

}
