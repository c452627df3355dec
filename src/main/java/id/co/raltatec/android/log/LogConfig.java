package id.co.raltatec.android.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The debug-log switch: on for a debuggable build of the app.
 */
public class LogConfig {

	private static LogConfig sInstance = null;

	public static synchronized LogConfig getInstance(final Context aContext) {
		if (sInstance == null) {
			sInstance = new LogConfig(aContext.getApplicationContext());
		}
		return sInstance;
	}

	private final Context mContext;

	private LogConfig(final Context aContext) {
		mContext = aContext;
	}

	/**
	 * Read from the app's flags on every call.
	 */
	public boolean getDebugState() {
		return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
