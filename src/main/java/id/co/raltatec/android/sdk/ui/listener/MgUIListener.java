package id.co.raltatec.android.sdk.ui.listener;

import id.co.raltatec.android.sdk.common.Constants;

/**
 * Told when an SDK screen is ready (RaltatecAndroidSdk.notifyUIReady).
 */
public interface MgUIListener {
    void onReady(Constants.UIType aUiType);
}
