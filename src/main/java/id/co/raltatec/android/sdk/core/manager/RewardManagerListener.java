package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface RewardManagerListener {
	/** aMessage: the server's reward message on success, else a text for the user. */
	void onFinished(TError aError, String aMessage);
}
