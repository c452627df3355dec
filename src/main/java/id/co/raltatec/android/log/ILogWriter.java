/*
 * Contract for log sinks: five log overloads that take an event name with an optional numeric
 * value and key-value maps, plus flush.
 */
package id.co.raltatec.android.log;

import java.util.List;
import java.util.Map;

public interface ILogWriter {

	void log(final String aEvent);
	void log(final String aEvent, final double aValue);
	void log(final String aEvent, final Map<String, String> aParams);
	void log(final String aEvent, final double aValue, final Map<String, String> aParams);
	void log(final String aEvent, double aValue, final Map<String, Object> aParams, final Map<String, Object> aUser, final List<Map<String, Object>> aItems);
	void flush();
}
