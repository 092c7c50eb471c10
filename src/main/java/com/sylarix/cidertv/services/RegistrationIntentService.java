package com.sylarix.cidertv.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.utils.http.VolleyConnector;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling heavy-lifting, specifically, retrieving the
 * token for the app and registering that token with the server backed. Also, subscribing to
 * topics.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each entry is subscribed as "/topics/<name>".
     */
    private static final String[] TOPICS = { "global" }; //Mark a token as a belonging to a particular group


    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Open a connection with GCM and download a token for the app. After receiving a token
     * send it to server, and subscribe it to a topic.
     *
     * @param intent An intent that's started this service as a part of registration process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            Log.i(TAG, "GCM Registration Token received");

            //Send a token to the server and subscribe it to a topic.
            sendRegistrationToServer(token);
            // An IOException here also skips setting the flag to true, even though the token was
            // already sent.
            subscribeTopics(token);

            //Set this preference to true and use its value in a variety of places throughout
            //the app. To differentiate between a 'new token' and 'a token already sent to a server'
            sharedPreferences.edit().putBoolean(getString(R.string.sent_token_to_server), true).apply();
        } catch (Exception e) {
            // Any exception, not only IOException, marks the token as unsent.
            Log.d(TAG, "Failed to complete token refresh", e);

            //If an exception happened while fetching the new token or updating our registration
            //data on a third-party server, this ensures that we'll attempt the update at a later
            //time
            sharedPreferences.edit().putBoolean(getString(R.string.sent_token_to_server), false).apply();
        }

        //Notify an UI that registration has completed
        Intent registrationComplete = new Intent(getString(R.string.registration_complete));
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist a given token to the app's server.
     *
     * @param token A token for the app's instance to be persisted.
     */
    private void sendRegistrationToServer(String token) {
        VolleyConnector volleyConnector = VolleyConnector.getInstance(this);
        SharedPreferences sharedPreferences =
                getSharedPreferences(getString(R.string.s_p_constants), Context.MODE_PRIVATE);
        // A missing GUID sends the literal text "null", not a null reference.
        volleyConnector.setmGUID(sharedPreferences.getString("GUID", "null"));
        // The flag set later only records that this call returned without throwing.
        volleyConnector.sendPushToken(token);
    }

    /**
     * Subscribe a provided token to a set of topics. A GCM service sends push messages to all
     * the tokens that belong to any of the topics mentioned.
     *
     * @param token A token for the app's instance
     * @throws IOException Thrown if something went wrong during communication with the GCM backend
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each call contacts the GCM backend. A failure stops the loop, and later topics stay
            // unsubscribed.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
