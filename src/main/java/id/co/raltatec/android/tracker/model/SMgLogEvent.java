package id.co.raltatec.android.tracker.model;

import java.util.List;
import java.util.Map;

/**
 * An event with object params, the user's attributes and a list of items (each a map of id,
 * name, qty).
 */
public class SMgLogEvent extends SLogEvent {

	private final Map<String, Object> user;
	private final List<Map<String, Object>> items;

	public SMgLogEvent(long aTime, String aEvent, double aValue, Map<String, Object> aParams, Map<String, Object> aUser, List<Map<String, Object>> aItems) {
		super(aParams, aTime, aEvent, aValue);
		user = aUser;
		items = aItems;
	}
}
