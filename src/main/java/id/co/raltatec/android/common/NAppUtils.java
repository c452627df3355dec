/*
 * Reads the app's version name and code through one shared PackageManager lookup, which logs and
 * returns null on failure so each getter falls back to "" or 0. The other getters hand back
 * platform values unchanged.
 */
package id.co.raltatec.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/** Facts about the app and the device. */
public final class NAppUtils {

	private static final String KTag = "NAppUtils";

	private NAppUtils() {
	}

	/**
	 * Asks for this app's own package with no extra flags; null here always means the lookup
	 * failed and the error is already logged.
	 */
	private static PackageInfo packageInfo(Context aContext) {
		try {
			return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			NLog.e(KTag, "Package not found: " + aContext.getPackageName(), e);
			return null;
		}
	}

	/** The app's versionName, "" when unknown. */
	public static String GetVersionName(Context aContext) {
		PackageInfo info = packageInfo(aContext);
		// Both a failed lookup and a missing versionName give "".
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** The app's versionCode, 0 when unknown. */
	@SuppressWarnings("deprecation")
	public static int GetVersionCode(Context aContext) {
		PackageInfo info = packageInfo(aContext);
		// versionCode is the deprecated int field, hence the warning suppression on this method.
		return info == null ? 0 : info.versionCode;
	}

	/** The Android API level. */
	public static int GetOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String GetAndroidId(Context aContext) {
		return Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String GetPackageName(Context aContext) {
		return aContext.getPackageName();
	}

	public static String GetDeviceModel() {
		return Build.MODEL;
	}
}
