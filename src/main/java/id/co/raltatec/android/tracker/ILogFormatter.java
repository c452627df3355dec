package id.co.raltatec.android.tracker;

import id.co.raltatec.android.tracker.model.SLogEvent;

/**
 * Turns one event into text; separator() goes between two events in a file.
 */
public interface ILogFormatter {

	/**
	 * Also takes SMgLogEvent, which extends SLogEvent.
	 */
	String format(SLogEvent aEvent);

	String separator();
}
