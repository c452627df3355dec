/*
 * Holds the leaderboard list read from JSON by Gson; nothing else sets it.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** JSON {"leaderboards":[{"leaderboard_id":"..."}, ...]}. */
public class SLeaderboardList {

	@SerializedName("leaderboards")
	private List<SLeaderboard> mLeaderboards;

	/**
	 * Null when the key is absent.
	 */
	public List<SLeaderboard> getLeaderboards() {
		return mLeaderboards;
	}
}
