/*
 * Callbacks for retrieving, storing and deleting credentials, each with a TError result; retrieval
 * also carries a request code.
 */
package id.co.raltatec.android.sdk.core.manager;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.TError;

/**
 * Results of the SmartlockManager's credential requests.
 */
public interface SmartlockManagerListener {
    void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode);

    void onCredentialStored(TError aError, Credential aCredential);

    void onCredentialDeleted(TError aError, Credential aCredential);
}
