package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SMember;

/**
 * Result of AuthenticationManager.authenticateForLogin; the member is null unless aError is KErrNone.
 */
public interface AuthenticationManagerListener {
    void onAuthenticated(TError aError, String aMessage, SMember aMember);
}
