/*
 * Keeps one app-wide custom notification with two buttons: one opens TrailActivity carrying the
 * current device name, the other sends a "Select" action to NotificationControlService.
 * getInstance creates the single instance from the first context it receives. setAtvName updates
 * the name label and rebuilds the open intent. Changes to the remote views appear only when
 * showNotification posts again under the fixed id, and notificationCancel removes it.
 */
package com.sylarix.cidertv.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.activities.TrailActivity;
import com.sylarix.cidertv.services.NotificationControlService;

public class NotificationPanel {
    private static NotificationPanel notificationPanel;
    /**
     * Show and cancel must use the same id; posting again with it replaces the existing
     * notification instead of adding one.
     */
    private static int NOTIFICATION_CODE = 2;

    private String atvName;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private Context parent;

    private NotificationPanel(Context context){
        parent = context;
        // Before Lollipop a bitmap icon and the pre layout are used; later versions use the vector
        // icon and the other layout.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new NotificationCompat.Builder(context).setContentTitle("CiderTV")
                    .setSmallIcon(R.drawable.apptv);

            remoteViews = new RemoteViews(context.getPackageName(),R.layout.notification_layout_pre_loli);
        } else {
            builder = new NotificationCompat.Builder(context).setContentTitle("CiderTV")
                    .setSmallIcon(R.drawable.vector_apptv);

            remoteViews = new RemoteViews(context.getPackageName(),R.layout.notification_layout_past_loli);
        }

        // Wired before any name is set, so at first the open button carries a null name extra.
        setListeners(remoteViews);

        builder.setContent(remoteViews);
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setAtvName(String name){
        atvName = name;
        // setCharSequence with "setText" calls TextView.setText remotely; a null name shows as
        // empty text and keeps the earlier listeners.
        remoteViews.setCharSequence(R.id.not_current_atv,"setText",atvName != null ? atvName : "");
        if(atvName != null) {
            setListeners(remoteViews);
        }
    }

    /**
     * Later calls ignore their context and return the instance built from the first one.
     */
    public static NotificationPanel getInstance(Context context){
        if(notificationPanel == null) {
            notificationPanel  = new NotificationPanel(context);
        }
        return notificationPanel;
    }

    private void setListeners(RemoteViews remoteViews){
        //Button to open the current TV
        Intent opentvIntent = new Intent(parent, TrailActivity.class);
        opentvIntent.putExtra("CURRENT_ATV_NAME", atvName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(parent);
        stackBuilder.addParentStack(TrailActivity.class);
        stackBuilder.addNextIntent(opentvIntent);
        remoteViews.setOnClickPendingIntent(
                R.id.not_but_go_atv,
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        //Button for the select
        Intent selectIntent = new Intent(parent, NotificationControlService.class);
        selectIntent.putExtra("ACTION","Select");
        remoteViews.setOnClickPendingIntent(R.id.not_but_select,
                PendingIntent.getService(parent.getApplicationContext(), 1, selectIntent,PendingIntent.FLAG_CANCEL_CURRENT));


    }

    public void showNotification(){
        // The notification is rebuilt from the builder and its remote views on each call, which is
        // how label and listener changes reach the screen.
        notificationManager.notify(NOTIFICATION_CODE, builder.build());
    }

    public void notificationCancel(){
        notificationManager.cancel(NOTIFICATION_CODE);
    }
}
