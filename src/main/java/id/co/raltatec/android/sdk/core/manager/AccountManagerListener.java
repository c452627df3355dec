/*
 * Callback for account flows: a success that carries the member, a general failure, a failed
 * Facebook binding, the secret questions found for an email, and a finished password reset.
 */
package id.co.raltatec.android.sdk.core.manager;

import java.util.ArrayList;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SSecretQuestion;

/**
 * Results of the AccountManager's logins, registrations, Facebook binding and password resets.
 */
public interface AccountManagerListener {
    void onSuccess(TError aError, String aMessage, SMember aMember);

    void onFailed(TError aError, String aMessage);

    void onBindFacebookFailed(TError aError, String aMessage);

    void onGetSecretQuestion(TError aError, String aEmail, ArrayList<SSecretQuestion> aSecretQuestionList);

    void onResetSuccess(TError aError, String aMessage);
}
