// Stand-in for GCM's topic subscriptions (play-services-gcm is not served here, and GCM is not
// reachable): subscribe records the topic for the token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GcmPubSub {
    private static GcmPubSub sInstance;
    private final List<String> mTopics = new ArrayList<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GcmPubSub();
        return sInstance;
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        mTopics.add(topic);
    }

    public synchronized List<String> getTopics() {
        return new ArrayList<>(mTopics);
    }
}
