package com.sylarix.cidertv;

import static com.sylarix.cidertv.TestSupport.settle;
import static com.sylarix.cidertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylarix.cidertv.activities.TrailActivity;
import com.sylarix.cidertv.services.NotificationControlService;
import com.sylarix.cidertv.views.TrailSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.Locale;

import appletv.AppleTvStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrailActivityTest {
    /**
     * Not announced and already paired, so the remote logs in without discovery or pairing.
     */
    private AppleTvStandIn tv;
    private ActivityController<TrailActivity> controller;
    private TrailActivity trail;
    private TrailSurfaceView pad;

    @Before
    public void setUp() throws Exception {
        TestSupport.connectWifiToLoopback();
        tv = new AppleTvStandIn("127.0.0.1", 3689, false, "Living Room");
        tv.start(false);
        tv.pairGuid(ScanActivityTest.SHORT_GUID);
        // remoteFor supplies the extras the scan screen returns after a login.
        controller = Robolectric.buildActivity(TrailActivity.class, remoteFor(3689, "AppleTV5,3")).setup();
        trail = controller.get();
        pad = openPad(trail);
        // A non-null getDhc is taken as the sign that login has finished and commands can be sent.
        waitFor("the login", () -> pad.getDhc() != null);
    }

    @After
    public void tearDown() throws Exception {
        for (SurfaceHolder.Callback callback : holder(pad).getCallbacks())
            callback.surfaceDestroyed(holder(pad));
        tv.stop();
    }

    private static Intent remoteFor(int port, String type) {
        return new Intent(RuntimeEnvironment.getApplication(), TrailActivity.class)
                .putExtra("DeviceName", "Living Room").putExtra("DeviceAddress", "127.0.0.1")
                .putExtra("DeviceId", "ABC").putExtra("DevicePort", port).putExtra("DeviceType", type)
                .putExtra("com.sylarix.cidertv.SHORT_GUID", ScanActivityTest.SHORT_GUID);
    }

    /**
     * Robolectric gives SurfaceView a fake holder that never creates a surface by itself, so the
     * tests call its callbacks directly.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder holder(TrailSurfaceView view) {
        return shadowOf(view).getFakeSurfaceHolder();
    }

    /** The host creates the pad's surface once it is shown. */
    private static TrailSurfaceView openPad(TrailActivity activity) {
        TrailSurfaceView view = activity.findViewById(R.id.trail_view);
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks())
            callback.surfaceCreated(holder(view));
        return view;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and metaState is 0; only the action and
        // position vary.
        pad.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void expect(String shown, String... sent) throws InterruptedException {
        waitFor(shown, () -> tv.getCommands().containsAll(List.of(sent)));
        // Checks the label that the command view must show once the commands have arrived.
        waitFor(shown + " shown", () -> shown.equals(((TextView) trail.findViewById(R.id.command)).getText().toString()));
    }

    private void swipe(float toX, float toY, String shown, String last) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        expect(shown, "touchDown&time=0&point=100, 100", last);
    }

    @Test
    public void padGesturesSendTheirCommands() throws Exception {
        // One short tap selects.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        expect("Select", "select");

        // Two taps in a row count as a double tap and send menu, not select twice.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        expect("Menu", "menu");

        // A press held without lifting sends topmenu before the finger comes up.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        expect("Home", "topmenu");
        touch(MotionEvent.ACTION_UP, 200, 200);

        // Each swipe moves 100 pixels along one axis with 10 pixels of drift on the other; for
        // example x 200 to 300 ends as point 140, 100 and Key Right, and the other three mirror
        // it.
        swipe(300, 210, "Key Right", "touchUp&time=3&point=140, 100");
        swipe(100, 190, "Key Left", "touchUp&time=3&point=60, 100");
        swipe(210, 300, "Key Down", "touchUp&time=3&point=100, 140");
        swipe(190, 100, "Key Up", "touchUp&time=3&point=100, 60");
    }

    @Test
    public void releaseOnThePressedPixelAfterAMoveIsATap() throws Exception {
        // Moving 30 pixels away and lifting on the pressed pixel still counts as a tap, and no
        // touchDown is sent.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 230, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        expect("Select", "select");
        assertFalse(tv.getCommands().contains("touchDown&time=0&point=100, 100"));
    }

    @Test
    public void heldSwipeRepeatsMovesUntilTheFingerLifts() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // Holding still after a move keeps resending the same touchUp; three copies show that it
        // repeats.
        touch(MotionEvent.ACTION_MOVE, 300, 200);
        waitFor("repeated moves", () -> tv.getCommands().stream()
                .filter("touchUp&time=3&point=140, 100"::equals).count() >= 3);
        touch(MotionEvent.ACTION_UP, 300, 200);
        // 500 ms lets commands already under way arrive; after that the count must not change for
        // another second.
        settle(500);
        int sent = tv.getCommands().size();
        settle(1000);
        assertEquals(sent, tv.getCommands().size());
    }

    @Test
    public void typedTextReachesTheKeyboard() throws Exception {
        ((EditText) trail.findViewById(R.id.text_input)).setText("hello");
        trail.findViewById(R.id.send_button).performClick();
        waitFor("the text", () -> tv.getCommands().contains("PromptUpdate hello"));
    }

    @Test
    public void textReachesTheKeyboardWhereNumbersHaveOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is switched for this test only and put back in finally, so later
        // tests keep theirs.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            ((EditText) trail.findViewById(R.id.text_input)).setText("salaam");
            trail.findViewById(R.id.send_button).performClick();
            waitFor("the text", () -> tv.getCommands().contains("PromptUpdate salaam"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sessionIdsWithTheHighBitSetWorkOnBothKinds() throws Exception {
        for (String type : new String[]{"AppleTV5,3", "AppleTV"}) {
            AppleTvStandIn other = new AppleTvStandIn("127.0.0.1", 3690, type.equals("AppleTV"), "Den");
            other.start(false);
            other.pairGuid(ScanActivityTest.SHORT_GUID);
            // The high-bit session id must break neither login nor sending text on either kind.
            other.setNextSessionId(0x80000001);
            try {
                TrailActivity remote = Robolectric.buildActivity(TrailActivity.class, remoteFor(3690, type)).setup().get();
                TrailSurfaceView view = remote.findViewById(R.id.trail_view);
                waitFor("the login", () -> view.getDhc() != null);
                ((EditText) remote.findViewById(R.id.text_input)).setText(type);
                remote.findViewById(R.id.send_button).performClick();
                // The sent text is the type name, so only the command from this round can match.
                waitFor("the text", () -> other.getCommands().contains("PromptUpdate " + type));
            } finally {
                // Stopping in finally frees port 3690 for the next round, even if a wait times
                // out.
                other.stop();
            }
        }
    }

    @Test
    public void notificationShowsTheAppleTvAndControlsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted after login.
        assertEquals(1, notifications.size());
        // Applying the RemoteViews into a FrameLayout inflates real views, so their text and
        // buttons can be used.
        View panel = notifications.get(0).contentView.apply(context, new FrameLayout(context));
        assertEquals("Living Room", ((TextView) panel.findViewById(R.id.not_current_atv)).getText().toString());

        panel.findViewById(R.id.not_but_select).performClick();
        Intent select = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationControlService.class.getName(), select.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationControlService.class, select).handleIntent();
        waitFor("play/pause", () -> tv.getCommands().contains("playpause"));

        panel.findViewById(R.id.not_but_go_atv).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TrailActivity.class.getName(), open.getComponent().getClassName());
        // The open button's intent builds a second remote whose title is the device name.
        TrailActivity reopened = Robolectric.buildActivity(TrailActivity.class, open).setup().get();
        assertEquals("Living Room", reopened.getTitle().toString());
        reopened.findViewById(R.id.send_button).performClick();
        waitFor("the connection kept", () -> tv.getCommands().contains("PromptUpdate "));

        // Destroying the first remote must remove the notification.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
