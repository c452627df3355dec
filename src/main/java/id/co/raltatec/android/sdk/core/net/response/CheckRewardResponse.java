package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of /game/checkReward: base fields + "reward", the available reward
 * {"reward_id":str,"type":str,"name":str,"amount":int}, or null when there is none.
 */
public class CheckRewardResponse extends MgBaseResponse {

	public static class Reward {
		@SerializedName("reward_id")
		private String mRewardId;
		@SerializedName("type")
		private String mType;
		@SerializedName("name")
		private String mName;
		@SerializedName("amount")
		private int mAmount;

		/** The id sent back as reward_id by notifyRewardSuccess. */
		public String getRewardId() {
			return mRewardId;
		}

		public String getType() {
			return mType;
		}

		public String getName() {
			return mName;
		}

		public int getAmount() {
			return mAmount;
		}

		@Override
		public String toString() {
			return "Reward{reward_id=" + mRewardId + ", type=" + mType + ", name=" + mName + ", amount=" + mAmount + "}";
		}
	}

	@SerializedName("reward")
	private Reward mReward;

	public Reward getReward() {
		return mReward;
	}
}
