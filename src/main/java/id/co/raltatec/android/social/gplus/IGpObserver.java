package id.co.raltatec.android.social.gplus;

import id.co.raltatec.android.common.TError;

/**
 * Result of a Google sign-in: the OAuth access token on KErrNone, null otherwise.
 */
public interface IGpObserver {
    void onAuthenticate(TError aError, String aAccessToken);
}
