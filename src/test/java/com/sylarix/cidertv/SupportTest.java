/*
 * Checks the web help pages, the device GUID and state report, support push notifications and push
 * registration in a Robolectric application whose Wi-Fi is on 127.0.0.1. openPage builds the web
 * screen for a page type, loadedUrl reads what its WebView last loaded, and receiveMessage runs
 * the push listener service once with a message from the global topic. Results that arrive
 * asynchronously are awaited through waitFor and settle.
 */
package com.sylarix.cidertv;

import static com.sylarix.cidertv.TestSupport.settle;
import static com.sylarix.cidertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.sylarix.cidertv.activities.MainActivity;
import com.sylarix.cidertv.activities.WebActivity;
import com.sylarix.cidertv.models.Device;
import com.sylarix.cidertv.services.MyGcmListenerService;
import com.sylarix.cidertv.services.RegistrationIntentService;
import com.sylarix.cidertv.utils.sqlite.SQLDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private Context context;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.connectWifiToLoopback();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The page type is itself a string resource id, sent under the key named by
     * web_page_type_identifier.
     */
    private ActivityController<WebActivity> openPage(int pageType) {
        Intent intent = new Intent(context, WebActivity.class)
                .putExtra(context.getString(R.string.web_page_type_identifier), pageType);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private static String loadedUrl(WebActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /**
     * Builds the listener service and delivers one start command (flags 0, start id 1) that
     * carries the message from the global topic.
     */
    private void receiveMessage(String message) {
        Intent push = new Intent(context, MyGcmListenerService.class).putExtra("from", "/topics/global")
                .putExtra("message", message);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void helpPagesLoadTheirUrlsAndBackCloses() throws Exception {
        // Each row pairs a page identifier with the resource of the URL that page must load.
        int[][] pages = {
                {R.string.faq_identifier, R.string.faq_url},
                {R.string.support_chat_identifier, R.string.support_url},
                {R.string.privacy_identifier, R.string.privacy_url},
        };
        for (int[] page : pages)
            assertEquals(context.getString(page[1]), loadedUrl(openPage(page[0]).get()));

        ActivityController<WebActivity> open = openPage(R.string.faq_identifier);
        // The FAQ page's WebView must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) open.get().findViewById(R.id.web_view)).getSettings().getMixedContentMode());
        // A new intent to the already open activity switches it to the support chat URL without
        // building another activity.
        open.newIntent(new Intent(context, WebActivity.class)
                .putExtra(context.getString(R.string.web_page_type_identifier), R.string.support_chat_identifier));
        assertEquals(context.getString(R.string.support_url), loadedUrl(open.get()));

        // A VIEW intent with a URI loads that URI directly instead of a page type.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/chat/42"), context, WebActivity.class);
        WebActivity linked = Robolectric.buildActivity(WebActivity.class, view).setup().get();
        assertEquals("https://support.example/chat/42", loadedUrl(linked));
        // Back must be handled and must close the activity.
        assertTrue(linked.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(linked.isFinishing());
    }

    @Test
    public void guidMadeOnceIsSharedAndSentWithTheStateReport() throws Exception {
        // The saved device is what the state report is expected to describe.
        new SQLDBHelper(context).insertDevice(new Device("ABC", "Living Room", "AppleTV", "127.0.0.1", 3689));
        openPage(R.string.faq_identifier);
        // Opening any page is enough for a GUID to be stored under "GUID" in the preferences named
        // by s_p_constants.
        String guid = context.getSharedPreferences(context.getString(R.string.s_p_constants), Context.MODE_PRIVATE)
                .getString("GUID", null);
        assertNotNull(guid);
        // The report can only be seen through the log, so the test waits for a "VDC" entry whose
        // body carries the GUID as rid and the saved device's name and address.
        waitFor("the state report", () -> ShadowLog.getLogsForTag("VDC").stream().anyMatch(log ->
                log.msg.startsWith("Update state with body") && log.msg.contains("\"rid\":\"" + guid + "\"")
                        && log.msg.contains("\"name\":\"Living Room\"") && log.msg.contains("\"ip\":\"127.0.0.1\"")));

        // The main screen must pass the same GUID to the FAQ page, which shows it is made only
        // once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_faq));
        assertEquals(guid, shadowOf(main).getNextStartedActivity()
                .getStringExtra(context.getString(R.string.long_guid_identifier)));
    }

    @Test
    public void supportMessageNotifiesUnlessTheChatIsOpen() throws Exception {
        // With no chat open, one message posts exactly one notification, with a fixed title and
        // the message as its text.
        receiveMessage("Hello from support");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New message from support", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("Hello from support", shadowOf(posted.get(0)).getContentText().toString());
        // The second intent saved in the notification's PendingIntent must open the support chat
        // page.
        Intent chat = shadowOf(posted.get(0).contentIntent).getSavedIntents()[1];
        assertEquals(WebActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(R.string.support_chat_identifier,
                chat.getIntExtra(context.getString(R.string.web_page_type_identifier), -1));

        // Opening the chat clears the posted notification, and messages that arrive while it is
        // open post nothing.
        ActivityController<WebActivity> web = openPage(R.string.support_chat_identifier);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        receiveMessage("Seen in the chat");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Once the chat is paused, messages notify again.
        web.pause();
        receiveMessage("While away");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void registrationSendsTheTokenAndSubscribesToGlobal() throws Exception {
        // The one-element array lets the anonymous receiver set a flag the test can read.
        boolean[] completed = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completed[0] = true;
            }
        }, new IntentFilter(context.getString(R.string.registration_complete)));

        // handleIntent runs the service synchronously; settle then gives the local broadcast time
        // to reach the receiver.
        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();
        settle(100);
        assertTrue(completed[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.sent_token_to_server), false));
        // Registration must also subscribe to the global topic.
        assertTrue(GcmPubSub.getInstance(context).getTopics().contains("/topics/global"));
    }
}
