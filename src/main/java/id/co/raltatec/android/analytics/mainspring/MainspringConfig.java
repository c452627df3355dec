package id.co.raltatec.android.analytics.mainspring;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;

/**
 * Reads the Mainspring analytics settings from manifest metadata once: the product id (required)
 * and the platform, which picks the upload endpoint (0 when absent). They are the SDK's own
 * product and platform entries, the ones ManifestData reads.
 */
public class MainspringConfig extends ManifestReader {

	private static final String TAG = "MainspringConfig";

	private static final String KProductId = ManifestData.KProductId;

	private static final String KPlatform = ManifestData.KPlatform;

	private static MainspringConfig sInstance = null;

	/**
	 * Throws IllegalArgumentException when the product id is missing or not a number; the next
	 * call reads the manifest again.
	 */
	public static synchronized MainspringConfig getInstance(final Context aContext) {
		if (sInstance == null) {
			sInstance = new MainspringConfig(aContext);
		}
		return sInstance;
	}

	private final int mProductId;

	private final int mPlatform;

	private MainspringConfig(final Context aContext) {
		Object value = readKey(aContext, KProductId);
		if (value == null) {
			NLog.e(TAG, "The " + KProductId + " parameter is null or invalid.");
			throw new IllegalArgumentException("The " + KProductId + " configuration setting is invalid.");
		}
		mProductId = toInt(KProductId, value);

		value = readKey(aContext, KPlatform);
		mPlatform = value == null ? 0 : toInt(KPlatform, value);
		NLog.d(TAG, "Retrieved settings, product: " + mProductId + " platform: " + mPlatform);
	}

	private static int toInt(String aKey, Object aValue) {
		if (aValue instanceof Number) return ((Number) aValue).intValue();
		try {
			return Integer.parseInt(String.valueOf(aValue).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The " + aKey + " configuration setting is invalid.");
		}
	}

	public int getProductId() {
		return mProductId;
	}

	public int getPlatform() {
		return mPlatform;
	}
}
