// Stand-in for Google Play services GCM's GcmReceiver (play-services-gcm, not served here); plain, lets the project's code run.
// Passes a received push (com.google.android.c2dm.intent.RECEIVE) on to the app's GcmListenerService.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (GcmListenerService.KReceiveAction.equals(intent.getAction())) {
            context.startService(new Intent(intent).setComponent(null).setPackage(context.getPackageName()));
        }
    }
}
