// Stand-in for Google Play services GCM's GcmListenerService (play-services-gcm, not served here); plain, lets the project's code run.
// A push arrives as an intent with action com.google.android.c2dm.intent.RECEIVE whose extras are the message data (plus "from");
// it is handed to onMessageReceived (at once, on the calling thread; the library uses a worker thread).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    static final String KReceiveAction = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && KReceiveAction.equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
