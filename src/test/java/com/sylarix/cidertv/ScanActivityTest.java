package com.sylarix.cidertv;

import static com.sylarix.cidertv.TestSupport.settle;
import static com.sylarix.cidertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylarix.cidertv.activities.InAppPurchasesActivity;
import com.sylarix.cidertv.activities.ScanActivity;
import com.sylarix.cidertv.adapters.DeviceRecyclerAdapter;
import com.sylarix.cidertv.models.Device;
import com.sylarix.cidertv.utils.sqlite.SQLDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appletv.AppleTvStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Passed as the long GUID extra; it must come back unchanged on the purchase intent.
     */
    static final String GUID = "0123abcd-4567-89ef-0123-456789abcdef";
    static final String SHORT_GUID = "0123abcd456789ef";

    private final List<AppleTvStandIn> tvs = new ArrayList<>();
    /**
     * Set only by openScan, so it stays null in tests that never open the screen, which is why
     * tearDown checks it.
     */
    private ActivityController<ScanActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.connectWifiToLoopback();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        for (AppleTvStandIn tv : tvs)
            tv.stop();
    }

    private AppleTvStandIn startTv(int port, boolean olderKind, String name, boolean announce) throws Exception {
        AppleTvStandIn tv = new AppleTvStandIn("127.0.0.1", port, olderKind, name);
        tv.start(announce);
        tvs.add(tv);
        return tv;
    }

    /**
     * limitReached is the value sent under LIMIT_REACHED; with true, choosing a device opens the
     * purchases screen first.
     */
    private ScanActivity openScan(boolean limitReached) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)
                .putExtra("com.sylarix.cidertv.GUID", GUID)
                .putExtra("com.sylarix.cidertv.SHORT_GUID", SHORT_GUID)
                .putExtra("com.sylarix.cidertv.LIMIT_REACHED", limitReached);
        controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        return controller.get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.container);
    }

    /**
     * position is a child index of the RecyclerView, so it only reaches rows that have been laid
     * out.
     */
    private static String listedName(Activity activity, int position) {
        return ((TextView) list(activity).getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Returns whether the activity handled the back key-down.
     */
    private static boolean back(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * type and port are the values the result intent must carry for the chosen device.
     */
    private void assertLoggedIn(ScanActivity scan, AppleTvStandIn tv, String type, int port) throws Exception {
        // The activity finishing marks the point where the login succeeded and the result was set.
        waitFor("login", scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("127.0.0.1", result.getStringExtra("DeviceAddress"));
        assertEquals(port, result.getIntExtra("DevicePort", -1));
        assertEquals(type, result.getStringExtra("DeviceType"));
        // The logged-in device must also be stored, looked up by its host address.
        assertNotNull(new SQLDBHelper(scan).getDeviceByHostAddress("127.0.0.1"));
        waitFor("the verification command", () -> tv.getCommands().contains("topmenu"));
    }

    @Test
    public void discoveryListsEachNewAppleTvOnceAndSkipsSavedOnes() throws Exception {
        AppleTvStandIn saved = startTv(3690, true, "Bedroom", true);
        new SQLDBHelper(RuntimeEnvironment.getApplication())
                .insertDevice(new Device(saved.getServiceName(), "Bedroom", "AppleTV", "127.0.0.9", 3690));
        startTv(3689, true, "Living Room", true);

        ScanActivity scan = openScan(false);
        waitFor("the Apple TV listed", () -> list(scan).getChildCount() == 1);
        // Three extra seconds give a duplicate or late listing time to appear before the count is
        // checked.
        settle(3000);

        assertEquals(1, list(scan).getAdapter().getItemCount());
        assertEquals("Living Room", listedName(scan, 0));
        assertEquals("127.0.0.1", ((TextView) list(scan).getChildAt(0).findViewById(R.id.address)).getText().toString());
        assertEquals(View.GONE, scan.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void unpairedAppleTvShowsPairingThenPairsAndLogsIn() throws Exception {
        AppleTvStandIn tv = startTv(3689, false, "Living Room", true);
        ScanActivity scan = openScan(false);
        waitFor("the Apple TV listed", () -> list(scan).getChildCount() == 1);

        list(scan).getChildAt(0).performClick();
        waitFor("the pairing screen", () -> scan.findViewById(R.id.info1) != null);
        assertEquals(scan.getString(R.string.pairing_instructions_atv_4_1),
                ((TextView) scan.findViewById(R.id.info1)).getText().toString());
        // The pairing_3 view stays hidden for this type.
        assertEquals(View.GONE, scan.findViewById(R.id.pairing_3).getVisibility());

        assertLoggedIn(scan, tv, "AppleTV5,3", 3689);
        assertTrue(tv.getCommands().contains("paired " + SHORT_GUID.toUpperCase()));
        assertEquals("Living Room", shadowOf(scan).getResultIntent().getStringExtra("DeviceName"));
        assertEquals(tv.getServiceName(), shadowOf(scan).getResultIntent().getStringExtra("DeviceId"));
    }

    @Test
    public void pairedOlderAppleTvLogsInStraightAwayEvenWithAHighBitSessionId() throws Exception {
        AppleTvStandIn tv = startTv(3689, true, "Living Room", true);
        tv.pairGuid(SHORT_GUID);
        // 0x80000001 has the top bit set, so as a Java int it is negative (-2147483647); login
        // must still succeed.
        tv.setNextSessionId(0x80000001);
        ScanActivity scan = openScan(false);
        waitFor("the Apple TV listed", () -> list(scan).getChildCount() == 1);

        list(scan).getChildAt(0).performClick();
        assertLoggedIn(scan, tv, "AppleTV", 3689);
        assertNull(scan.findViewById(R.id.info1));
    }

    @Test
    public void clearedListHoldsNothing() {
        // Uses the adapter alone: after clear, neither contains nor getItemCount may report the
        // device added earlier.
        DeviceRecyclerAdapter adapter = new DeviceRecyclerAdapter();
        Device device = new Device("ABC", "Living Room", "AppleTV", "127.0.0.1", 3689);
        adapter.add(device);
        adapter.clear();
        assertFalse(adapter.contains(device));
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void manualFormRejectsBadInputThenLogsInOnPort3689() throws Exception {
        // Not announced, so it can only be reached through the manual form; pairing it first means
        // no pairing screen appears.
        AppleTvStandIn tv = startTv(3689, true, "Apple TV", false);
        tv.pairGuid(SHORT_GUID);
        new SQLDBHelper(RuntimeEnvironment.getApplication())
                .insertDevice(new Device("saved", "Saved", "AppleTV", "127.0.0.9", 3689));
        ScanActivity scan = openScan(false);
        scan.findViewById(R.id.manual).performClick();
        settle(100);

        // Each row holds the typed address, an unused slot and the expected toast; in order the
        // rows give three octets, an octet above 255, the saved device's address, and a valid
        // address with no type chosen.
        String[][] rejected = {
                {"127.0.1", null, scan.getString(R.string.ip_pattern_mismatch)},
                {"127.0.0.256", null, scan.getString(R.string.wrong_ip)},
                {"127.0.0.9", null, scan.getString(R.string.same_ip)},
                {"127.0.0.1", null, scan.getString(R.string.atv_type_not_checked)},
        };
        for (String[] input : rejected) {
            ((EditText) scan.findViewById(R.id.ip_input)).setText(input[0]);
            scan.findViewById(R.id.connect_button).performClick();
            settle(50);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }

        ((RadioButton) scan.findViewById(R.id.radioButtonATV3)).setChecked(true);
        scan.findViewById(R.id.connect_button).performClick();
        assertLoggedIn(scan, tv, "AppleTV", 3689);
        assertEquals("Apple TV", shadowOf(scan).getResultIntent().getStringExtra("DeviceName"));
    }

    @Test
    public void manualAddressWhereNothingAnswersShowsNoConnect() throws Exception {
        ScanActivity scan = openScan(false);
        scan.findViewById(R.id.manual).performClick();
        settle(100);
        ((EditText) scan.findViewById(R.id.ip_input)).setText("127.0.0.2");
        ((RadioButton) scan.findViewById(R.id.radioButtonATV4)).setChecked(true);
        scan.findViewById(R.id.connect_button).performClick();

        String expected = scan.getString(R.string.no_connect, "127.0.0.2");
        waitFor("no_connect", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, scan.findViewById(R.id.loading).getVisibility());
        // After the failure the loading view is hidden and the screen stays open for another try.
        assertTrue(!scan.isFinishing());
    }

    @Test
    public void backLeadsFromPairingToFormToListAndOut() throws Exception {
        AppleTvStandIn tv = startTv(3689, false, "Living Room", true);
        tv.setUserPicksRemotes(false);
        ScanActivity scan = openScan(false);
        waitFor("the Apple TV listed", () -> list(scan).getChildCount() == 1);

        list(scan).getChildAt(0).performClick();
        waitFor("the pairing screen", () -> scan.findViewById(R.id.info1) != null);
        // Back from pairing that was opened from the list returns to the list, which still shows
        // the discovered device.
        back(scan);
        settle(100);
        assertEquals("Living Room", listedName(scan, 0));

        scan.findViewById(R.id.manual).performClick();
        settle(100);
        ((EditText) scan.findViewById(R.id.ip_input)).setText("127.0.0.1");
        ((RadioButton) scan.findViewById(R.id.radioButtonATV4)).setChecked(true);
        scan.findViewById(R.id.connect_button).performClick();
        waitFor("the pairing screen", () -> scan.findViewById(R.id.info1) != null);
        // Back from pairing that was opened from the form returns to the form, which keeps the
        // typed address and the chosen type.
        back(scan);
        settle(100);
        assertEquals("127.0.0.1", ((EditText) scan.findViewById(R.id.ip_input)).getText().toString());
        assertTrue(((RadioButton) scan.findViewById(R.id.radioButtonATV4)).isChecked());

        // From the form, back leads to the list; from the list, back finishes the activity.
        back(scan);
        settle(100);
        assertEquals("Living Room", listedName(scan, 0));
        back(scan);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void reachedLimitOpensPurchasesAndAPurchaseLiftsItAndIsReportedOnBack() throws Exception {
        AppleTvStandIn tv = startTv(3689, false, "Living Room", true);
        tv.setUserPicksRemotes(false);
        // With the limit reached, choosing a device starts the purchases screen for a result
        // instead of pairing.
        ScanActivity scan = openScan(true);
        waitFor("the Apple TV listed", () -> list(scan).getChildCount() == 1);

        list(scan).getChildAt(0).performClick();
        Intent purchase = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(InAppPurchasesActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(GUID, purchase.getStringExtra("com.sylarix.cidertv.GUID"));

        // RESULT_OK with the purchased-slot action lifts the limit, so the next choice goes
        // straight to pairing and starts no new activity.
        shadowOf(scan).receiveResult(purchase, Activity.RESULT_OK,
                new Intent(InAppPurchasesActivity.RESULT_PURCHASED_SLOT));
        list(scan).getChildAt(0).performClick();
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
        waitFor("the pairing screen", () -> scan.findViewById(R.id.info1) != null);

        back(scan);
        settle(100);
        back(scan);
        assertTrue(scan.isFinishing());
        // Leaving by back still gives RESULT_CANCELED, but the result intent carries the purchase
        // action.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertEquals(InAppPurchasesActivity.RESULT_PURCHASED_SLOT,
                shadowOf(scan).getResultIntent().getStringExtra(ScanActivity.RESULT_PURCHASE_ACTION_RESULT));
    }
}
