package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/** Answer of /game/init: base fields + "reward_types", the reward type names joined into one string. */
public class InitResponse extends MgBaseResponse {

	@SerializedName("reward_types")
	private String mRewardTypes;

	public String getRewardTypes() {
		return mRewardTypes;
	}
}
