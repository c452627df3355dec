// Stand-in for the engine-side web view helper org.go3k.utilities.ZYWebView (not served by any registry);
// plain, lets the project's code run. It only keeps the activity it is given.
package org.go3k.utilities;

import android.app.Activity;

public class ZYWebView {
	private static Activity mActivity;

	public static void setActivity(Activity aActivity) {
		mActivity = aActivity;
	}
}
