package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

/**
 * Result of UpdateManager.checkForUpdateL. With KErrNone: aUpdateAvailable when the platform has a newer client,
 * aForceUpdate when this version may no longer be played, aUrl where to get the new client.
 */
public interface UpdateManagerListener {
    void onUpdateChecked(TError aError, String aMessage, boolean aUpdateAvailable, boolean aForceUpdate, String aUrl);
}
