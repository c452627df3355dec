package id.co.raltatec.android.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One analytics backend. EventLogger hands every event to each channel through the log overloads;
 * a channel renames events and params to its backend's names through mapEventName and
 * mapEventParam.
 */
public abstract class BaseChannel {

	/**
	 * aInitContext carries channel settings from the factory; the channels built here take theirs
	 * from the manifest.
	 */
	public BaseChannel(Context aContext, Bundle aInitContext) {
	}

	/**
	 * Saves the attributes to the analytics preferences, where channels read them back.
	 */
	public void setUserAttribute(Context aContext, Bundle aAttributes) {
		SharedPreferenceManager.getInstance(aContext).setUserAttributes(aAttributes);
	}

	/**
	 * The app came to the foreground; aValue is passed on by EventLogger. Nothing by default.
	 */
	public void activate(Context aContext, double aValue) {
	}

	/**
	 * The app went to the background; aValue is passed on by EventLogger. Nothing by default.
	 */
	public void deactivate(Context aContext, double aValue) {
	}

	protected String mapEventName(TEvent aEvent) {
		return aEvent.toString();
	}

	/**
	 * A name outside the TEvent vocabulary is returned unchanged.
	 */
	protected String mapEventName(String aEvent) {
		TEvent event = TEvent.fromString(aEvent);
		return event == null ? aEvent : mapEventName(event);
	}

	protected String mapEventParam(TEventParam aParam) {
		return aParam.toString();
	}

	/**
	 * Copies the Bundle into a new mutable map, renaming known keys with mapEventParam. A null
	 * Bundle gives an empty map.
	 */
	protected Map<String, Object> mapBundleToMap(Bundle aBundle) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (aBundle != null) {
			for (String key : aBundle.keySet()) {
				TEventParam param = TEventParam.fromString(key);
				map.put(param == null ? key : mapEventParam(param), aBundle.get(key));
			}
		}
		return map;
	}

	public abstract void log(Context aContext, String aEvent);

	public abstract void log(Context aContext, String aEvent, Bundle aParams);

	public abstract void log(Context aContext, String aEvent, Bundle aParams, List<Bundle> aItems);

	public abstract void log(Context aContext, String aEvent, double aValue);

	public abstract void log(Context aContext, String aEvent, double aValue, Bundle aParams);

	public abstract void log(Context aContext, String aEvent, double aValue, Bundle aParams, List<Bundle> aItems);

	/**
	 * Sends whatever the channel has buffered.
	 */
	public abstract void flush();
}
