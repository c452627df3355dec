// Stand-in for Google Play services Instance ID's InstanceID (play-services-iid, not served here); plain, lets the project's code run.
// Tokens are made locally (no Google server): one per sender and scope, fixed for the process.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static InstanceID sInstance;
    private final Map<String, String> mTokens = new HashMap<>();

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) sInstance = new InstanceID();
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) throw new IOException("INVALID_PARAMETERS");
        String key = authorizedEntity + "/" + scope;
        String token = mTokens.get(key);
        if (token == null) {
            token = "standin-" + scope + "-" + UUID.randomUUID().toString().replace("-", "");
            mTokens.put(key, token);
        }
        return token;
    }
}
