package id.co.raltatec.android.social.facebook;

import id.co.raltatec.android.common.TError;

/**
 * Result of a Facebook (or Account Kit) login: the access token (or authorization code) on
 * KErrNone, null otherwise.
 */
public interface IFbSessionObserver {
    void onAuthenticate(TError aError, String aAccessToken);
}
