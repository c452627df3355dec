package id.co.raltatec.android.social.line;

import id.co.raltatec.android.common.TError;

/**
 * Result of a LINE login or session check: LINE's message (may be null or empty) and, for a
 * login on KErrNone, the access token.
 */
public interface ILineSessionObserver {
    void onAuthenticate(TError aError, String aMessage, String aAccessToken);
}
