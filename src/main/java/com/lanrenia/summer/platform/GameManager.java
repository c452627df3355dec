package com.lanrenia.summer.platform;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Holds the game's activity and the configs read from assets/config.json for the static helpers
 * (e.g. DevicesUtils) that the game's Lua calls.
 */
public class GameManager {
	private static Activity mActivity;
	private static JSONObject mConfigs;

	public static void setActivity(Activity aActivity) {
		mActivity = aActivity;
	}

	/** Null until GameActivity.onCreate has run. */
	public static Activity getActivity() {
		return mActivity;
	}

	public static void setConfigs(JSONObject aConfigs) {
		mConfigs = aConfigs;
	}
}
