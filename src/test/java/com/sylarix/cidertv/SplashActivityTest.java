/*
 * Launches the splash screen twice and checks that each launch opens the main screen, while the
 * stored interstitial time is unset after the first launch and set after the second.
 */
package com.sylarix.cidertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sylarix.cidertv.activities.MainActivity;
import com.sylarix.cidertv.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling the main looper runs the work the splash posted, so its next started activity is
        // known afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Returns 0 while no time has been written.
     */
    private long lastAdTime() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("last_interstitial_time_prefs", Context.MODE_PRIVATE)
                .getLong("last_interstitial_time", 0);
    }

    @Test
    public void firstLaunchOpensMainWithoutAdThenLaterLaunchShowsAd() {
        Intent first = launch();
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(0, lastAdTime());

        // The preferences persist within the test, so this second launch sees that a first one
        // already happened.
        Intent second = launch();
        assertNotNull(second);
        assertEquals(MainActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(true, lastAdTime() > 0);
    }
}
