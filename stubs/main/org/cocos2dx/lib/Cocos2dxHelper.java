// Stand-in for the Cocos2d-x engine's Java class org.cocos2dx.lib.Cocos2dxHelper (not served by any registry);
// plain, lets the project's code run.
package org.cocos2dx.lib;

import java.util.Locale;

public class Cocos2dxHelper {
	/**
	 * The device locale's language code. Android keeps the old ISO codes ("in" for Indonesian, "iw", "ji");
	 * a desktop JDK 17 reports the new ones, so they are mapped back to what a device reports.
	 */
	public static String getCurrentLanguage() {
		String language = Locale.getDefault().getLanguage();
		if ("id".equals(language)) return "in";
		if ("he".equals(language)) return "iw";
		if ("yi".equals(language)) return "ji";
		return language;
	}
}
