/*
 * Handles intents on a worker thread. An "ACTION" extra of "Select" sends a play/pause key through
 * the shared VolleyConnector; other or missing actions do nothing.
 */
package com.sylarix.cidertv.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sylarix.cidertv.utils.http.VolleyConnector;

public class NotificationControlService extends IntentService {
    VolleyConnector volleyConnector;
    public NotificationControlService(String name) {
        super(name);
        volleyConnector = VolleyConnector.getInstance();
    }
    /**
     * The system creates the service through this no-argument constructor; the name labels the
     * worker thread.
     */
    public NotificationControlService() {
        super("NotificationService");
        volleyConnector = VolleyConnector.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getStringExtra("ACTION");
        Log.d("ControlService","Received intent: " + intent.toString());
        if(action != null) {
            if(action.equals("Select")){
                volleyConnector.keyPlayPause();
            }
        }
    }
}
