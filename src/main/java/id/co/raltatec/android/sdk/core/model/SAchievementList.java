/*
 * Holds the achievement list read from JSON by Gson; nothing else sets it.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** JSON {"achievements":[{"achievement_id":"...","value":n}, ...]}. */
public class SAchievementList {

	@SerializedName("achievements")
	private List<SAchievement> mAchievements;

	/**
	 * Null when the JSON has no "achievements" key.
	 */
	public List<SAchievement> getAchievements() {
		return mAchievements;
	}
}
