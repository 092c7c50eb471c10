package com.sylarix.cidertv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylarix.cidertv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import appletv.AppleTvStandIn;

/**
 * Starts the app in its host (Robolectric) beside the stand-in Apple TV, from the launcher
 * activity to the main screen, and prints each screen it reaches. Not one of the tests:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppleTvStandIn tv = AppleTvStandIn.fromSettings();
        tv.start(true);
        TestSupport.connectWifiToLoopback();
        Context context = RuntimeEnvironment.getApplication();

        Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (next != null) {
            // The intent's component names the activity class; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            // Runs the tasks queued on the main looper during setup, so texts they set and
            // activities they start are seen below.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            collectTexts(screen.getWindow().getDecorView(), texts);
            System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + texts);
            // getNextStartedActivity is null when the screen started nothing, which also ends the
            // loop instead of revisiting a screen.
            next = screen instanceof MainActivity ? null : shadowOf(screen).getNextStartedActivity();
        }
        tv.stop();
    }

    /**
     * Depth-first in child order, keeping only shown TextViews (buttons included) whose text is
     * not empty.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
