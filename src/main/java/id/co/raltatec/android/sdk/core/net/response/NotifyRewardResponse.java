package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/** Answer of /game/reward: base fields + "reward_message", shown to the user. */
public class NotifyRewardResponse extends MgBaseResponse {

	@SerializedName("reward_message")
	private String mRewardMessage;

	public String getRewardMessage() {
		return mRewardMessage;
	}
}
