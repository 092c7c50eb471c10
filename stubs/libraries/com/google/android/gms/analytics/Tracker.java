// Stand-in for Google Analytics (not served here, and no analytics server is reachable): a hit is
// only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", mTrackingId + " " + hit);
    }
}
