/*
 * Holds one leaderboard id that Gson fills from the "leaderboard_id" key; nothing else sets it.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/** A configured Play Games leaderboard. */
public class SLeaderboard {

	@SerializedName("leaderboard_id")
	private String mLeaderboardId;

	public String getLeaderboardId() {
		return mLeaderboardId;
	}
}
