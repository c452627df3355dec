package id.co.raltatec.android.common;

import android.util.Log;

/**
 * Static logger for the SDK. Debug and info lines are written only after {@link #turnLogOn()};
 * errors are always written. A null message is logged as "null".
 */
public final class NLog {

	private static volatile boolean mLogOn = false;

	private NLog() {
	}

	public static void turnLogOn() {
		mLogOn = true;
	}

	public static void d(String aTag, String aMessage) {
		if (mLogOn)
			Log.d(aTag, String.valueOf(aMessage));
	}

	public static void i(String aTag, String aMessage) {
		if (mLogOn)
			Log.i(aTag, String.valueOf(aMessage));
	}

	public static void e(String aTag, String aMessage) {
		Log.e(aTag, String.valueOf(aMessage));
	}

	public static void e(String aTag, String aMessage, Throwable aThrowable) {
		Log.e(aTag, String.valueOf(aMessage), aThrowable);
	}
}
