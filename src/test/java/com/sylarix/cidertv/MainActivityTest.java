package com.sylarix.cidertv;

import static com.sylarix.cidertv.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.sylarix.cidertv.activities.InAppPurchasesActivity;
import com.sylarix.cidertv.activities.MainActivity;
import com.sylarix.cidertv.activities.ScanActivity;
import com.sylarix.cidertv.activities.TrailActivity;
import com.sylarix.cidertv.activities.WebActivity;
import com.sylarix.cidertv.models.Device;
import com.sylarix.cidertv.services.RegistrationIntentService;
import com.sylarix.cidertv.utils.sqlite.SQLDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.connectWifiToLoopback();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.s_p_constants), Context.MODE_PRIVATE)
                .edit().putString("GUID", ScanActivityTest.GUID).commit();
    }

    private MainActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(100);
        return main;
    }

    private static void assertOpensRemote(Intent intent, String name, String address, int port, String type) {
        assertEquals(TrailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra("DeviceName"));
        assertEquals(address, intent.getStringExtra("DeviceAddress"));
        assertEquals(port, intent.getIntExtra("DevicePort", -1));
        assertEquals(type, intent.getStringExtra("DeviceType"));
        assertEquals(ScanActivityTest.SHORT_GUID, intent.getStringExtra("com.sylarix.cidertv.SHORT_GUID"));
    }

    private static Intent add(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(scan, shadowOf(main).getNextStartedActivity());
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    @Test
    public void savedAppleTvIsListedAndOpensTheRemote() throws Exception {
        new SQLDBHelper(context).insertDevice(new Device("ABC", "Living Room", "AppleTV", "127.0.0.1", 3689));
        MainActivity main = open();
        RecyclerView list = main.findViewById(R.id.container);
        assertEquals(1, list.getChildCount());

        list.getChildAt(0).performClick();
        assertOpensRemote(shadowOf(main).getNextStartedActivity(), "Living Room", "127.0.0.1", 3689, "AppleTV");
    }

    @Test
    public void addScansWithTheGuidAndOneFreeAppleTv() throws Exception {
        MainActivity main = open();
        Intent scan = add(main);
        assertEquals(ScanActivityTest.GUID, scan.getStringExtra("com.sylarix.cidertv.GUID"));
        assertEquals(ScanActivityTest.SHORT_GUID, scan.getStringExtra("com.sylarix.cidertv.SHORT_GUID"));
        assertFalse(scan.getBooleanExtra("com.sylarix.cidertv.LIMIT_REACHED", true));

        new SQLDBHelper(context).insertDevice(new Device("ABC", "Living Room", "AppleTV5,3", "127.0.0.1", 3689));
        Intent result = new Intent()
                .putExtra("DeviceName", "Living Room").putExtra("DeviceAddress", "127.0.0.1")
                .putExtra("DeviceId", "ABC").putExtra("DevicePort", 3689).putExtra("DeviceType", "AppleTV5,3");
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.container)).getAdapter().getItemCount());
        assertOpensRemote(shadowOf(main).getNextStartedActivity(), "Living Room", "127.0.0.1", 3689, "AppleTV5,3");

        assertTrue(add(main).getBooleanExtra("com.sylarix.cidertv.LIMIT_REACHED", false));
    }

    @Test
    public void purchasesReportedByTheScanRaiseTheAllowance() throws Exception {
        new SQLDBHelper(context).insertDevice(new Device("ABC", "Living Room", "AppleTV", "127.0.0.1", 3689));
        MainActivity main = open();
        Intent scan = add(main);
        assertTrue(scan.getBooleanExtra("com.sylarix.cidertv.LIMIT_REACHED", false));

        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, new Intent()
                .putExtra(ScanActivity.RESULT_PURCHASE_ACTION_RESULT, InAppPurchasesActivity.RESULT_PURCHASED_SLOT));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(add(main).getBooleanExtra("com.sylarix.cidertv.LIMIT_REACHED", true));

        new SQLDBHelper(context).insertDevice(new Device("DEF", "Bedroom", "AppleTV", "127.0.0.2", 3689));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("DeviceName", "Bedroom")
                .putExtra("DeviceAddress", "127.0.0.2").putExtra("DevicePort", 3689).putExtra("DeviceType", "AppleTV"));
        assertOpensRemote(shadowOf(main).getNextStartedActivity(), "Bedroom", "127.0.0.2", 3689, "AppleTV");
        assertTrue(add(main).getBooleanExtra("com.sylarix.cidertv.LIMIT_REACHED", false));

        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, new Intent()
                .putExtra(ScanActivity.RESULT_PURCHASE_ACTION_RESULT, InAppPurchasesActivity.RESULT_SUBSCRIBED));
        assertFalse(add(main).getBooleanExtra("com.sylarix.cidertv.LIMIT_REACHED", true));
    }

    @Test
    public void helpMenuOpensEachPageWithTheGuid() throws Exception {
        MainActivity main = open();
        int[][] items = {
                {R.id.action_faq, R.string.faq_identifier},
                {R.id.action_support, R.string.support_chat_identifier},
                {R.id.action_privacy, R.string.privacy_identifier},
        };
        for (int[] item : items) {
            assertTrue(main.onOptionsItemSelected(new RoboMenuItem(item[0])));
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(item[1], web.getIntExtra(context.getString(R.string.web_page_type_identifier), -1));
            assertEquals(ScanActivityTest.GUID, web.getStringExtra(context.getString(R.string.long_guid_identifier)));
        }
    }

    private long registrationsStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent() != null && intent.getComponent().getClassName()
                        .equals(RegistrationIntentService.class.getName())).count();
    }

    @Test
    public void registrationStartsUntilTheTokenIsSent() throws Exception {
        open();
        assertEquals(1, registrationsStarted());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.sent_token_to_server), true).commit();
        open();
        assertEquals(1, registrationsStarted());
    }
}
