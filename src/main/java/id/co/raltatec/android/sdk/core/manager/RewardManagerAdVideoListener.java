package id.co.raltatec.android.sdk.core.manager;

/** Listener passed to RewardManager.showAd; the ad video feature is empty, so it has no callbacks. */
public interface RewardManagerAdVideoListener {
}
