package id.co.raltatec.android.common;

public final class NDateTimeUtils {

	private NDateTimeUtils() {
	}

	/** Current time in milliseconds since the epoch. */
	public static long GetCurrentDateTime() {
		return System.currentTimeMillis();
	}
}
