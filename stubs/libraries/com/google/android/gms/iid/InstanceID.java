// Stand-in for GCM's instance id (play-services-iid is not served here, and GCM is not
// reachable): the token is made on this machine, once per app instance, and kept.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("INVALID_SENDER");
        String key = authorizedEntity + "|" + scope;
        String token = mPreferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            mPreferences.edit().putString(key, token).apply();
        }
        return token;
    }
}
