package com.sylarix.cidertv.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylarix.cidertv.App;
import com.sylarix.cidertv.R;
import com.sylarix.cidertv.notifications.NotificationPanel;
import com.sylarix.cidertv.utils.http.DeviceHttpConnector;
import com.sylarix.cidertv.utils.http.VolleyConnector;
import com.sylarix.cidertv.views.TrailSurfaceView;

import java.io.IOException;

/**
 * The remote: a touch pad, a text field for the Apple TV's keyboard, and a notification with the
 * current Apple TV while it is open. Opened with a device's data it logs in anew; opened from the
 * notification it keeps the connection VolleyConnector holds.
 */
public class TrailActivity extends AppCompatActivity {

    private static final String TAG = "TrailActivity";

    private App mApp;
    private TrailSurfaceView mTrailView;
    private VolleyConnector volleyConnector = VolleyConnector.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (App) getApplicationContext();
        setContentView(R.layout.activity_trail);

        TextView commandView = findViewById(R.id.command);
        mTrailView = findViewById(R.id.trail_view);
        mTrailView.initEventCallback(command -> runOnUiThread(() -> commandView.setText(command)));
        mTrailView.setVibration(true);

        EditText textInput = findViewById(R.id.text_input);
        findViewById(R.id.send_button).setOnClickListener(v -> {
            volleyConnector.sendMsg(textInput.getText().toString());
            textInput.setText("");
        });

        String name = getIntent().getStringExtra("DeviceName");
        if (getIntent().hasExtra("DeviceAddress")) {
            connect(getIntent().getStringExtra("DeviceAddress"), getIntent().getIntExtra("DevicePort", 3689),
                    getIntent().getStringExtra("DeviceType"), getIntent().getStringExtra("com.sylarix.cidertv.SHORT_GUID"));
        } else {
            name = getIntent().getStringExtra("CURRENT_ATV_NAME");
        }
        setTitle(name);

        NotificationPanel notificationPanel = NotificationPanel.getInstance(this);
        notificationPanel.setAtvName(name);
        notificationPanel.showNotification();
    }

    /**
     * The type "AppleTV" maps to 3 and any other type to 4, as in ScanActivity.tryLogin.
     */
    private void connect(String host, int port, String type, String shortGUID) {
        int devType = "AppleTV".equals(type) ? 3 : 4;
        volleyConnector.setHost(host);
        volleyConnector.setPort(port);
        volleyConnector.setDevType(devType);
        volleyConnector.setShortGUID(shortGUID);

        DeviceHttpConnector dhc = new DeviceHttpConnector(host, port, shortGUID);
        dhc.setDevType(devType);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    return dhc.login();
                } catch (IOException | IndexOutOfBoundsException e) {
                    Log.d(TAG, "Login failed: " + e);
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer sessionId) {
                volleyConnector.setPromptId(0);
                volleyConnector.setSessionId(sessionId);
                mTrailView.initDhc(dhc);
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApp.setCurrentActivity(this);
        mApp.setActivityResumed(true);
    }

    @Override
    protected void onPause() {
        mApp.setActivityResumed(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NotificationPanel.getInstance(this).notificationCancel();
        super.onDestroy();
    }
}
