package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of /game/checkReward: base fields + "reward", the available reward {"reward_id":str, ...}, or null when there
 * is none.
 */
public class CheckRewardResponse extends MgBaseResponse {

	public static class Reward {
		@SerializedName("reward_id")
		private String mRewardId;

		/** The id sent back as reward_id by notifyRewardSuccess. */
		public String getRewardId() {
			return mRewardId;
		}

		@Override
		public String toString() {
			return "Reward{reward_id=" + mRewardId + "}";
		}
	}

	@SerializedName("reward")
	private Reward mReward;

	public Reward getReward() {
		return mReward;
	}
}
