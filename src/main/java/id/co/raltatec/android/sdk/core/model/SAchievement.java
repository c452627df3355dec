package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/** A configured Play Games achievement: its id and the value (level) that unlocks it. */
public class SAchievement {

	@SerializedName("achievement_id")
	private String mAchievementId;
	@SerializedName("value")
	private int mValue;

	public String getAchievementId() {
		return mAchievementId;
	}

	public int getValue() {
		return mValue;
	}
}
