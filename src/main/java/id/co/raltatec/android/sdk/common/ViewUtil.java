package id.co.raltatec.android.sdk.common;

import android.content.Context;

import id.co.raltatec.android.common.NLog;

/**
 * Resolves the app's resources by name. The SDK's views, layouts, drawables and strings live in
 * the app's own resources, so they are looked up at run time rather than through an R class.
 * The lookups without a Context use the running application.
 */
public final class ViewUtil {

	private static final String KTag = "MGSDK.ViewUtil";

	private ViewUtil() {
	}

	/** The running application (android.app.ActivityThread.currentApplication()), or null. */
	static Context getApplicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			NLog.e(KTag, "No running application: " + e);
			return null;
		}
	}

	/** The id of the app resource aName of type aType ("id", "layout", "string", ...), 0 when absent. */
	public static int getIdentifier(Context aContext, String aName, String aType) {
		if (aContext == null)
			return 0;
		int id = aContext.getResources().getIdentifier(aName, aType, aContext.getPackageName());
		if (id == 0)
			NLog.e(KTag, "Resource not found: " + aType + "/" + aName);
		return id;
	}

	static int getIdentifier(String aName, String aType) {
		return getIdentifier(getApplicationContext(), aName, aType);
	}

	/** View id R.id.&lt;aName&gt;. */
	public static int getId(String aName) {
		return getIdentifier(aName, "id");
	}

	/** Layout id R.layout.&lt;aName&gt;. */
	public static int getLayoutId(Context aContext, String aName) {
		return getIdentifier(aContext, aName, "layout");
	}

	/** Drawable id R.drawable.&lt;aName&gt;. */
	public static int getDrawableId(String aName) {
		return getIdentifier(aName, "drawable");
	}

	/** String id R.string.&lt;aName&gt;. */
	public static int getStringId(String aName) {
		return getIdentifier(aName, "string");
	}
}
