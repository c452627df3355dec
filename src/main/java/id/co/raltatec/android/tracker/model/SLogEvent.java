package id.co.raltatec.android.tracker.model;

import java.util.Map;

/**
 * One logged event: its time (ms), name, value (0 when none) and params. The formatter writes the
 * fields as they are (null params are left out).
 */
public class SLogEvent {

	private final long time;
	private final String event;
	private final double value;
	private final Map<String, ?> params;

	public SLogEvent(long aTime, String aEvent) {
		this(null, aTime, aEvent, 0);
	}

	public SLogEvent(long aTime, String aEvent, double aValue) {
		this(null, aTime, aEvent, aValue);
	}

	public SLogEvent(long aTime, String aEvent, Map<String, String> aParams) {
		this(aParams, aTime, aEvent, 0);
	}

	public SLogEvent(long aTime, String aEvent, double aValue, Map<String, String> aParams) {
		this(aParams, aTime, aEvent, aValue);
	}

	/**
	 * For subclasses whose params hold other values than Strings.
	 */
	protected SLogEvent(Map<String, ?> aParams, long aTime, String aEvent, double aValue) {
		time = aTime;
		event = aEvent;
		value = aValue;
		params = aParams;
	}
}
