package id.co.raltatec.android.notification.facebook;

import com.facebook.appevents.AppEventsLogger;

import id.co.raltatec.android.common.NLog;

/**
 * Hands a refreshed push token to Facebook app events, as JInstanceIDListenerService does.
 */
public class JFacebookTokenListener {

	public static void onTokenRefresh(String aToken) {
		NLog.d("JFacebookTokenListener", "onTokenRefresh");
		AppEventsLogger.setPushNotificationsRegistrationId(aToken);
	}
}
