package id.co.raltatec.android.sdk.common;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.net.response.CheckRewardResponse;

/** Result of RaltatecAndroidSdk.checkReward: the available reward, or null on failure. */
public interface NotifyRewardListener {
	void onFinished(TError aError, CheckRewardResponse.Reward aReward);
}
