package id.co.raltatec.android.tracker;

import com.google.gson.Gson;

import id.co.raltatec.android.tracker.model.SLogEvent;

/**
 * One JSON object per event, e.g. {"time":1700000000000,"event":"login","value":0.0,
 * "params":{"type":"platform"},"user":{"uid":42},"items":[]}. Events are separated by ",", so
 * the sender only has to wrap a file's content in [ ] to get a JSON array.
 */
public class JJsonFormat implements ILogFormatter {

	private final Gson mGson = new Gson();

	@Override
	public String format(SLogEvent aEvent) {
		return mGson.toJson(aEvent);
	}

	@Override
	public String separator() {
		return ",";
	}
}
