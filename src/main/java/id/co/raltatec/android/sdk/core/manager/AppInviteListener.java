package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

/**
 * Result of AppInviteManager.doAppinvite: the platform's invitation id once the invitation was offered, else null.
 */
public interface AppInviteListener {
    void onFinished(TError aError, String aInvitationId);
}
