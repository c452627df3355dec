package id.co.raltatec.android.analytics.appsflyer;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

/**
 * Reads the AppsFlyer settings from manifest metadata once. The dev key and the currency are
 * required; the GCM project number (sender id) may be absent, and the HTTP fallback flag defaults
 * to false.
 */
public class AppsFlyerConfig extends ManifestReader {

	private static final String TAG = "AppsFlyerConfig";

	private static final String KPackage = "id.co.raltatec.android.config.appsflyer";

	private static final String KDevKey = KPackage + ".DEV_KEY";

	private static final String KCurrency = KPackage + ".CURRENCY";

	private static final String KGcmProjectNumber = KPackage + ".GCM_PROJECT_NUMBER";

	private static final String KEnableHttpFallback = KPackage + ".ENABLE_HTTP_FALLBACK";

	private static AppsFlyerConfig sInstance = null;

	/**
	 * Throws IllegalArgumentException when a required key is missing; the next call reads the
	 * manifest again.
	 */
	public static synchronized AppsFlyerConfig getInstance(final Context aContext) {
		if (sInstance == null) {
			sInstance = new AppsFlyerConfig(aContext);
		}
		return sInstance;
	}

	private final String mDevKey;

	private final String mCurrency;

	private final String mGcmProjectNumber;

	private final boolean mEnableHttpFallback;

	private AppsFlyerConfig(final Context aContext) {
		mDevKey = readRequired(aContext, KDevKey);
		mCurrency = readRequired(aContext, KCurrency);

		mGcmProjectNumber = readString(aContext, KGcmProjectNumber);

		Object value = readKey(aContext, KEnableHttpFallback);
		mEnableHttpFallback = value != null && Boolean.parseBoolean(String.valueOf(value));
		NLog.d(TAG, "Retrieved settings, sender id: " + mGcmProjectNumber);
	}

	private String readRequired(Context aContext, String aKey) {
		String value = readString(aContext, aKey);
		if (value == null || value.isEmpty()) {
			NLog.e(TAG, "The " + aKey + " parameter is null or invalid.");
			throw new IllegalArgumentException("The " + aKey + " configuration setting is invalid.");
		}
		return value;
	}

	public String getDevKey() {
		return mDevKey;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public String getGCMProjectNumber() {
		return mGcmProjectNumber;
	}

	public boolean getEnableHttpFallback() {
		return mEnableHttpFallback;
	}
}
