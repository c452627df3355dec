/*
 * Listens for Google instance ID token refreshes, fetches a new push token for the configured GCM
 * sender, and passes it to the Facebook app events logger as the push registration ID.
 */
package id.co.raltatec.android.notification.facebook;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.notification.JNotificationConfig;

import java.io.IOException;

public class JInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        NLog.d("JInstanceIDListenerService", "onTokenRefresh");
        try {
            // Serializes token fetches on this service instance, so overlapping refresh callbacks
            // request tokens one at a time.
            synchronized (this) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(this);
                    String senderId = JNotificationConfig.getInstance(getApplicationContext()).getGcmSenderId();
                    // Requests a token scoped for GCM messaging; null supplies no extra options.
                    String token = instanceID.getToken(senderId,
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    NLog.d("JInstanceIDListenerService", "notification token refreshed");
                    AppEventsLogger.setPushNotificationsRegistrationId(token);
                } catch (IOException e) {
                    // On a failed token request the stack trace is only printed and the
                    // registration call is skipped.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Catches any other exception from the fetch or registration and logs it.
            NLog.e("test", "Failed to complete token refresh", e);
        }
    }

}
