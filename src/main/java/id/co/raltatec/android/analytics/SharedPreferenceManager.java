/*
 * Wraps one private SharedPreferences file behind a lazily built singleton bound to the
 * application context. Writers take a Bundle or a fixed argument list and commit with apply;
 * readers take a key and fall back to a default when it is absent. EventLogger and the channels
 * reach the same instance, so a value written by one is read by all.
 */
package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The analytics preferences: the user attributes the channels share (keys from UserAttributes)
 * and the device details set through EventLogger.setAdditionalAttribute. Unset values read as -1,
 * -1f or "".
 */
public class SharedPreferenceManager {

	private static final String KPrefsName = "mg_analytics_prefs";
	private static final String KSdkVerName = "sdk_version_name";
	private static final String KAdvertisingId = "advertising_id";
	private static final String KDeviceId = "device_id";
	private static final String KGeoCity = "geo_city";
	private static final String KGeoCountry = "geo_country";

	private static SharedPreferenceManager sInstance = null;

	/**
	 * Synchronized so that two first calls cannot build two instances. Calls after the first
	 * ignore the Context they pass.
	 */
	public static synchronized SharedPreferenceManager getInstance(Context aContext) {
		if (sInstance == null) {
			sInstance = new SharedPreferenceManager(aContext.getApplicationContext());
		}
		return sInstance;
	}

	private final SharedPreferences mPrefs;

	private SharedPreferenceManager(Context aContext) {
		mPrefs = aContext.getSharedPreferences(KPrefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Stores each attribute under its key with the type it has in the Bundle. Keys not in the
	 * Bundle keep their stored value.
	 */
	public void setUserAttributes(Bundle aAttributes) {
		SharedPreferences.Editor editor = mPrefs.edit();
		for (String key : aAttributes.keySet()) {
			Object value = aAttributes.get(key);
			// An Integer is widened to long and a Double is narrowed to float, so reads must use
			// getLong or getFloat. Example: Integer 5 reads back as 5L, and Double 0.1 reads back
			// as 0.1f. A null value is skipped, so the previously stored value remains.
			if (value instanceof Long || value instanceof Integer) editor.putLong(key, ((Number) value).longValue());
			else if (value instanceof Float || value instanceof Double) editor.putFloat(key, ((Number) value).floatValue());
			else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
			else if (value != null) editor.putString(key, value.toString());
		}
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after the call already sees the new values.
		editor.apply();
	}

	/**
	 * Removes every UserAttributes key, so the numbers read -1 and the Strings "" again.
	 */
	public void clearUserAttributes() {
		SharedPreferences.Editor editor = mPrefs.edit();
		for (UserAttributes attribute : UserAttributes.values()) {
			editor.remove(attribute.toString());
		}
		editor.apply();
	}

	public void setGPGSAttributes(float aChurn, float aHighSpender, float aSpendPercentile, float aSpendProbability, float aTotalSpend28) {
		mPrefs.edit()
				.putFloat(UserAttributes.GPGS_CHURN_PROBABILITY.toString(), aChurn)
				.putFloat(UserAttributes.GPGS_HIGH_SPENDER_PROBABILITY.toString(), aHighSpender)
				.putFloat(UserAttributes.GPGS_SPEND_PERCENTILE.toString(), aSpendPercentile)
				.putFloat(UserAttributes.GPGS_SPEND_PROBABILITY.toString(), aSpendProbability)
				.putFloat(UserAttributes.GPGS_TOTAL_SPEND_NEXT_28_DAYS.toString(), aTotalSpend28)
				.apply();
	}

	/**
	 * Null values are stored as "".
	 */
	public void setAdditionalAttributes(String aSdkVerName, String aAdvertisingId, String aDeviceId, String aCity, String aCountry) {
		mPrefs.edit()
				.putString(KSdkVerName, aSdkVerName == null ? "" : aSdkVerName)
				.putString(KAdvertisingId, aAdvertisingId == null ? "" : aAdvertisingId)
				.putString(KDeviceId, aDeviceId == null ? "" : aDeviceId)
				.putString(KGeoCity, aCity == null ? "" : aCity)
				.putString(KGeoCountry, aCountry == null ? "" : aCountry)
				.apply();
	}

	public long getLong(String aKey) {
		// Reading a key that was stored with another type, such as a String, throws
		// ClassCastException. Keep each key to one type.
		return mPrefs.getLong(aKey, -1);
	}

	public String getString(String aKey) {
		return mPrefs.getString(aKey, "");
	}

	public float getFloat(String aKey) {
		return mPrefs.getFloat(aKey, -1f);
	}

	public String getSdkVerName() {
		return getString(KSdkVerName);
	}

	public String getAdvertisingId() {
		return getString(KAdvertisingId);
	}

	public String getDeviceId() {
		return getString(KDeviceId);
	}

	public String getGeoCity() {
		return getString(KGeoCity);
	}

	public String getGeoCountry() {
		return getString(KGeoCountry);
	}
}
