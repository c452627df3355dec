/*
 * Turns the SDK's manifest meta-data into typed settings through ManifestReader, which reads the
 * whole meta-data bundle again on each call. Numeric getters go through readLong and fall back to
 * their default when a key is absent or not a number. Boolean getters use readBoolean, and text
 * getters return null when the key is absent. Nothing is cached, so every getter reflects the
 * installed manifest.
 */
package id.co.raltatec.android.sdk.common;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;

/**
 * The SDK's settings, read from the app manifest's &lt;meta-data&gt; entries named
 * "id.co.raltatec.android.sdk.&lt;KEY&gt;". Android gives a numeric value back as a number and
 * "true"/"false" as a boolean; the getters accept either form.
 */
public final class ManifestData {

	/**
	 * Each key is this prefix plus the setting name, and the meta-data name must match it exactly.
	 */
	public static final String KPrefix = "id.co.raltatec.android.sdk.";

	public static final String KProductId = KPrefix + "PRODUCT_ID";
	public static final String KAppId = KPrefix + "APP_ID";
	public static final String KAppSecret = KPrefix + "APP_SECRET";
	public static final String KPlatform = KPrefix + "PLATFORM";
	public static final String KMarket = KPrefix + "MARKET";
	public static final String KAdMobId = KPrefix + "ADMOB_ID";
	public static final String KTopupChannelLevel = KPrefix + "TOPUP_CHANNEL_LEVEL";
	public static final String KEnableGoogleWallet = KPrefix + "ENABLE_GOOGLE_WALLET";
	public static final String KOpenRatingLevel = KPrefix + "OPEN_RATING_LEVEL";
	public static final String KOpenRatingLogin = KPrefix + "OPEN_RATING_LOGIN";
	public static final String KMinimumRatingForGoogle = KPrefix + "MINIMUM_RATING_FOR_GOOGLE";
	public static final String KLoginGpgsAtBeginning = KPrefix + "LOGIN_GPGS_AT_BEGINNING";
	public static final String KGameName = KPrefix + "GAME_NAME";
	public static final String KGpgsSupported = KPrefix + "GPGS_SUPPORTED";
	public static final String KGplusLicenseKey = KPrefix + "GPLUS_LICENSE_KEY";
	public static final String KLineChannelId = KPrefix + "LINE_CHANNEL_ID";
	public static final String KLineAppId = KPrefix + "LINE_APP_ID";

	private ManifestData() {
	}

	/**
	 * A Number is narrowed with longValue, so a Float 2.7 gives 2. Other values are parsed as
	 * trimmed text, so " 15 " gives 15 and "abc" gives the default.
	 */
	private static long readLong(Context aContext, String aKey, long aDefault) {
		Object value = ManifestReader.readKey(aContext, aKey);
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value != null) {
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (NumberFormatException e) {
				return aDefault;
			}
		}
		return aDefault;
	}

	private static int readInt(Context aContext, String aKey, int aDefault) {
		// Shares readLong's parsing and defaults, then narrows the result to int.
		return (int) readLong(aContext, aKey, aDefault);
	}

	/**
	 * A Boolean is used as is. Text goes through Boolean.parseBoolean, so "TRUE" gives true, but
	 * "yes" or an Integer 1 (text "1") gives false.
	 */
	private static boolean readBoolean(Context aContext, String aKey, boolean aDefault) {
		Object value = ManifestReader.readKey(aContext, aKey);
		if (value instanceof Boolean)
			return (Boolean) value;
		return value == null ? aDefault : Boolean.parseBoolean(String.valueOf(value).trim());
	}

	public static long getProductId(Context aContext) {
		// Absent or unparsable values give 0.
		return readLong(aContext, KProductId, 0);
	}

	public static String getAppId(Context aContext) {
		// The String getters return null when the key is absent. A value Android stored as a
		// number comes back as its text, so an Integer 123456 gives "123456".
		return ManifestReader.readString(aContext, KAppId);
	}

	public static String getAppSecret(Context aContext) {
		return ManifestReader.readString(aContext, KAppSecret);
	}

	/** The platform whose index is given by PLATFORM (0 when absent). */
	public static SupportedPlatforms.Platform getPlatform(Context aContext) {
		// PLATFORM is read as an int index, 0 when absent or unparsable, and SupportedPlatforms
		// maps it to a platform.
		return SupportedPlatforms.getPlatform(readInt(aContext, KPlatform, 0));
	}

	/** Store name; the install report sends it when the referrer has no utm_source. */
	public static String getMarket(Context aContext) {
		return ManifestReader.readString(aContext, KMarket);
	}

	public static String getAdMobId(Context aContext) {
		return ManifestReader.readString(aContext, KAdMobId);
	}

	/** Player level from which the prepaid channel is offered beside Google Wallet; below 0: never. */
	public static int getTopupChannelLevel(Context aContext) {
		// Absent or unparsable values give 0.
		return readInt(aContext, KTopupChannelLevel, 0);
	}

	public static boolean getEnableGoogleWallet(Context aContext) {
		// Off unless the manifest holds a true value.
		return readBoolean(aContext, KEnableGoogleWallet, false);
	}

	public static int getOpenRatingLevel(Context aContext) {
		return readInt(aContext, KOpenRatingLevel, 0);
	}

	public static int getOpenRatingLogin(Context aContext) {
		return readInt(aContext, KOpenRatingLogin, 0);
	}

	public static int getMinimumRatingForGoogle(Context aContext) {
		return readInt(aContext, KMinimumRatingForGoogle, 0);
	}

	public static boolean mgLoginGpgsAtBeginning(Context aContext) {
		// Off unless the manifest holds a true value.
		return readBoolean(aContext, KLoginGpgsAtBeginning, false);
	}

	public static String getGameName(Context aContext) {
		return ManifestReader.readString(aContext, KGameName);
	}

	public static boolean isGpgsSupported(Context aContext) {
		// Off unless the manifest holds a true value.
		return readBoolean(aContext, KGpgsSupported, false);
	}

	/** Base64 public key of the Play billing licence; null when absent. */
	public static String getGplusLicenseKey(Context aContext) {
		return ManifestReader.readString(aContext, KGplusLicenseKey);
	}

	public static String getLineChannelId(Context aContext) {
		return ManifestReader.readString(aContext, KLineChannelId);
	}

	public static String getLineAppId(Context aContext) {
		return ManifestReader.readString(aContext, KLineAppId);
	}
}
