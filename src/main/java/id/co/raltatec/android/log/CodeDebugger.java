/*
 * Writes debug log lines through NLog under a fixed tag, but only while LogConfig reports debug
 * mode on for the given context. Each log overload formats its event, value and maps into one
 * string and emits it in a single NLog.d call. Nothing is buffered, so flush has nothing to do.
 */
package id.co.raltatec.android.log;

import android.content.Context;

import id.co.raltatec.android.common.NLog;

import java.util.List;
import java.util.Map;

public class CodeDebugger implements ILogWriter {

	private final Context mContext;
	private final String mTag;

	public CodeDebugger(final Context aContext, final String aTag) {
		mContext = aContext;
		mTag = aTag;
	}

	/**
	 * Looks up the LogConfig instance on every call, so a change to the debug state takes effect
	 * on the next log call.
	 */
	public boolean getDebugState() {
		return LogConfig.getInstance(mContext).getDebugState();
	}

	@Override
	public void log(String aEvent) {
		if (getDebugState()) {
			NLog.d(mTag, aEvent);
		}
	}

	@Override
	public void log(String aEvent, double aValue) {
		if (getDebugState()) {
			// For example, log("score", 2.5) writes "score : 2.5".
			NLog.d(mTag, aEvent + " : " + String.valueOf(aValue));
		}
	}

	@Override
	public void log(String aEvent, Map<String, String> aParams) {
		if (getDebugState()) {
			// Entries follow the event text with no separator before the first tab. For example,
			// event "buy" with {sku=a, qty=null} gives "buy\tsku : a\n\tqty : null\n". Entries
			// with a null key are skipped, and aParams must be non-null because entrySet is called
			// on it without a check.
			String logText = aEvent;
			for (Map.Entry<String, String> entry : aParams.entrySet()) {
				final String k = entry.getKey();
				if (k == null) {
					continue;
				}
				final String v = entry.getValue();
				logText += "\t" + k + " : " + (v != null ? v : "null") + "\n";
			}
			NLog.d(mTag, logText);
		}
	}

	@Override
	public void log(String aEvent, double aValue, Map<String, String> aParams) {
		if (getDebugState()) {
			String logText = aEvent + " : " + String.valueOf(aValue);
			for (Map.Entry<String, String> entry : aParams.entrySet()) {
				final String k = entry.getKey();
				if (k == null) {
					continue;
				}
				final String v = entry.getValue();
				logText += "\t" + k + " : " + (v != null ? v : "null") + "\n";
			}
			NLog.d(mTag, logText);
		}
	}

	@Override
	public void log(final String aEvent, double aValue,
			final Map<String, Object> aParams,
			final Map<String, Object> aUser,
			final List<Map<String, Object>> aItems) {
		if (getDebugState()) {
			String logText = aEvent + " : " + String.valueOf(aValue);

			for (Map.Entry<String, Object> entry : aParams.entrySet()) {
				final String k = entry.getKey();
				if (k == null) {
					continue;
				}
				final Object v = entry.getValue();
				logText += "params: \t" + k + " : " + (v != null ? v : "null") + "\n";
			}

			for (Map.Entry<String, Object> entry : aUser.entrySet()) {
				final String k = entry.getKey();
				if (k == null) {
					continue;
				}
				final Object v = entry.getValue();
				logText += "user: \t" + k + " : " + (v != null ? v : "null") + "\n";
			}

			// Entries of every item map are appended in list order, each prefixed "item: ", with
			// no marker between one item and the next.
			for (Map<String, Object> item : aItems) {
				for (Map.Entry<String, Object> entry : item.entrySet()) {
					final String k = entry.getKey();
					if (k == null) {
						continue;
					}
					final Object v = entry.getValue();
					logText += "item: \t" + k + " : " + (v != null ? v : "null") + "\n";
				}
			}

			NLog.d(mTag, logText);
		}
	}

	@Override
	public void flush() {
	}

}
