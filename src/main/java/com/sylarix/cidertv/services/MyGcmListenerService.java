package com.sylarix.cidertv.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.sylarix.cidertv.App;
import com.sylarix.cidertv.R;
import com.sylarix.cidertv.activities.MainActivity;
import com.sylarix.cidertv.activities.WebActivity;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * A service used to handle data messages received.
 */
public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";
    private App mApp; //Application class used to track activity's instances

    @Override
    public void onCreate() {
        super.onCreate();
        // Requires the application class to be App.
        mApp = (App) getApplication();
    }

    /**
     * Called when data message (no notification part) is received.
     *
     * @param from A message's sender id.
     * @param data A data bundle containing message key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        if (mApp != null) {
            Activity currentActivity = mApp.getCurrentActivity();

            // Notify unless WebActivity is both current and resumed. When MainActivity is current,
            // its menu is rebuilt so it can reflect unread messages.
            if (!(currentActivity instanceof WebActivity && mApp.isActivityResumed())) {
                if (currentActivity instanceof MainActivity) {   //Refresh action bar in case
                    currentActivity.invalidateOptionsMenu(); //unread messages exist
                }
                sendNotification(message);   //App is either in background or web activity is out of focus
            }
        }
    }

    /**
     * Create and show a simple notification.
     *
     * @param message Message received via GCM.
     */
    private void sendNotification(String message) {

        Intent intent = new Intent(this, WebActivity.class);
        // An already running WebActivity is brought forward, and activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //In case 'Web Activity' is already running
        // The extra holds the resource id of the identifier string as an int, not the string
        // itself.
        intent.putExtra(getString(R.string.web_page_type_identifier), R.string.support_chat_identifier);

        //Build a back stack for the web activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(WebActivity.class);
        stackBuilder.addNextIntent(intent);

        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent left from an earlier
        // message is reused with the new extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT); //Allow update the content by new data

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Construct a notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        ? R.drawable.cider_not_icon : R.drawable.vector_cider_not_icon)
                .setContentTitle("New message from support")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setColor(49910);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes a new message replace the previous notification rather than stack.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
