/*
 * Reads the client id, secret key and sender id from manifest values once and caches them in a
 * lazily created singleton. The constructor checks all three in order and throws on the first one
 * that is missing or empty. A returned instance therefore always holds three non-empty strings.
 */
package id.co.raltatec.android.notification;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class JNotificationConfig extends ManifestReader {

	private static final String TAG = "JNotificationConfig";

	private static final String KPackage = "id.co.raltatec.android.config.valuepotion";

	/**
	 * Fully qualified key: the package prefix, a dot, then CLIENT_ID. KSecretKey is built the same
	 * way, while KSenderId is used unqualified.
	 */
	private static final String KClientId = String.format("%s.%s", KPackage, "CLIENT_ID");

	private static final String KSecretKey = String.format("%s.%s", KPackage, "SECRET_KEY");

	private static final String KSenderId = "SENDER_ID";

	private static JNotificationConfig sInstance = null;

	public static JNotificationConfig getInstance(final Context aContext) {
		// Not synchronized. If construction throws, sInstance stays null and the next call reads
		// the manifest again. The context passed on later calls is ignored.
		if (sInstance == null) {
			sInstance = new JNotificationConfig(aContext);
		}
		return sInstance;
	}

	private String mClientId;

	private String mSecretKey;

	private String mGcmSenderId;

	// private so it wont be duplicated
	private JNotificationConfig(final Context aContext) {

		if (aContext == null) {
			throw new NullPointerException("The context parameter is null.");
		}

		String value = readString(aContext, KClientId);
		if (value == null || value.isEmpty()) {
			NLog.e(TAG, "The " + KClientId + " parameter is null or invalid.");
			throw new IllegalArgumentException("The " + KClientId + " configuration setting is invalid.");
		}
		mClientId = value;
		NLog.d(TAG, "Retrieved " + KClientId + " setting value: " + mClientId);

		value = readString(aContext, KSecretKey);
		if (value == null || value.isEmpty()) {
			NLog.e(TAG, "The " + KSecretKey + " parameter is null or invalid.");
			throw new IllegalArgumentException("The " + KSecretKey + " configuration setting is invalid.");
		}
		mSecretKey = value;
		// Unlike the other two settings, the secret value itself is not written to the log.
		NLog.d(TAG, "Retrieved " + KSecretKey + " setting value.");

		value = readString(aContext, KSenderId);
		if (value == null || value.isEmpty()) {
			NLog.e(TAG, "The " + KSenderId + " parameter is null or invalid.");
			throw new IllegalArgumentException("The " + KSenderId + " configuration setting is invalid.");
		}
		mGcmSenderId = value;
		NLog.d(TAG, "Retrieved " + KSenderId + " setting value: " + mGcmSenderId);
	}

	public String getClientId() {
		return mClientId;
	}

	public String getSecretKey() {
		return mSecretKey;
	}

	public String getGcmSenderId() {
		return mGcmSenderId;
	}
}
