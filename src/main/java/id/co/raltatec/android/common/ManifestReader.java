package id.co.raltatec.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Base for configuration classes that read the app's &lt;meta-data&gt; entries. */
public class ManifestReader {

	public ManifestReader() {
	}

	/** The app's meta-data bundle, never null. */
	public static Bundle readMetaData(Context aContext) {
		try {
			ApplicationInfo info = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null)
				return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			NLog.e("ManifestReader", "Package not found: " + aContext.getPackageName(), e);
		}
		return new Bundle();
	}

	/** The meta-data value under aKey (String, Integer, Float or Boolean as Android parsed it), null when absent. */
	public static Object readKey(Context aContext, String aKey) {
		return readMetaData(aContext).get(aKey);
	}

	/** The meta-data value under aKey as text, null when absent. */
	public static String readString(Context aContext, String aKey) {
		Object value = readKey(aContext, aKey);
		return value == null ? null : String.valueOf(value);
	}
}
