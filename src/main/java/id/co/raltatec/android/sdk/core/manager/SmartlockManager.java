package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

/**
 * This class is used to manipulate SmartLock Credential
 *
 */
public class SmartlockManager implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Only one instance exists per process; getInstance replaces its context and listener on every
     * call, so callbacks from an earlier request reach whichever listener was registered last.
     */
    private static final String KTag = "MGSDK.SmartlockManager";
    private static SmartlockManager mInstance;
    private SmartlockManagerListener mListener;
    private Context mContext;
    private GoogleApiClient mCredentialsApiClient;
    private int mRetrievedRequestCode;
    private Credential mTempCredential;
    /**
     * The pending operation. onConnected replays it, and the failure callbacks report it. Only a
     * delete waits for the connection; the field is null while nothing waits, and then nothing is
     * reported.
     */
    private SmartLockTask mSmartLockTask;

    public enum SmartLockTask {
        DELETE;
    }

    private SmartlockManager() {
    }

    /**
     * Get singleton object of SmartlockManager
     *
     * @param aContext
     * @param aListener
     * @return the singleton object
     */
    public static SmartlockManager getInstance(Context aContext, SmartlockManagerListener aListener) {
        // The context must be a FragmentActivity because initApiClient and stopAutoManage cast it.
        // isSmartLockAvailable rejects any other context before that cast is reached.
        if (mInstance == null) {
            mInstance = new SmartlockManager();
        }
        // The client is bound to the activity it was built with; a new activity gets a new client.
        if (mInstance.mContext != aContext) {
            mInstance.stopAutoManage();
        }

        mInstance.mContext = aContext;
        mInstance.mListener = aListener;

        return mInstance;
    }

    /**
     * Initialize Google API Client for SmartLock
     */
    public boolean initApiClient() {
        // Returns true only if the client is already connected. Otherwise it starts connecting and
        // returns false, and onConnected later reruns the task recorded in mSmartLockTask.
        boolean ready = true;
        if (mCredentialsApiClient == null) {
            // Initialize the GoogleApiClient.
            mCredentialsApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
                    .enableAutoManage((FragmentActivity) mContext, 0, this).addApi(Auth.CREDENTIALS_API).build();
        }

        if (!mCredentialsApiClient.isConnected()) {
            NLog.d(KTag, "connecting");
            mCredentialsApiClient.connect();
            ready = false;

        }

        return ready;
    }

    /**
     * Releases the client from its activity. Clearing the field makes the next initApiClient
     * build a new client.
     */
    private void stopAutoManage() {
        NLog.d(KTag, "stopAutoManage()");
        if (mCredentialsApiClient != null) {
            NLog.d(KTag, "stopAutoManage() called");
            mCredentialsApiClient.stopAutoManage((FragmentActivity) mContext);
            mCredentialsApiClient = null;
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener#onConnectionFailed(com.google.android.gms.common.ConnectionResult)
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and credentials could not be retrieved.

        NLog.d(KTag, "onConnectionFailed: getErrorCode: " + connectionResult.getErrorCode());
        NLog.d(KTag, "onConnectionFailed: getErrorMessage: " + connectionResult.getErrorMessage());
        // Pending request state stays set after this report. A later onConnected can still replay
        // it.
        if (mSmartLockTask == SmartLockTask.DELETE) {
            mListener.onCredentialDeleted(TError.KErrCouldNotConnect, null);
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnected(android.os.Bundle)
     */
    @Override
    public void onConnected(Bundle aBundle) {
        // Credentials API connected
        if (mSmartLockTask == SmartLockTask.DELETE) {
            deleteSmartLockCredential(mTempCredential);
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
     */
    @Override
    public void onConnectionSuspended(int aCause) {
        // Credentials API disconnected
        NLog.d(KTag, "onConnectionSuspended()");

        // Suspension ends the pending operation with the same error as a failed connection.
        if (mSmartLockTask == SmartLockTask.DELETE) {
            mListener.onCredentialDeleted(TError.KErrCouldNotConnect, null);
        }

    }

    /**
     * Check if current device is supporting SmartLock
     *
     * @return true is the device is supporting
     */
    private boolean isSmartLockAvailable() {
        long currentGoogleVersion = 0;
        // Minimum versionCode of the com.google.android.gms package. If that package is missing,
        // the version stays 0 and SmartLock is reported unavailable.
        long googleVersionExpected = 8298000;
        try {
            currentGoogleVersion = mContext.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A FragmentActivity is also required because enableAutoManage is given the context cast
        // to one.
        if (currentGoogleVersion >= googleVersionExpected && mContext instanceof FragmentActivity) {
            NLog.d(KTag, "Smart lock available");
            return true;
        } else {
            NLog.d(KTag, "Smart lock not available");
            return false;
        }
    }

    /**
     * Delete smartlock credential
     *
     * @param aName
     * @param aPassword
     * @param aAccountType: optional, use null to skip this parameter
     * @param aProfilePictureUri: optional, use null to skip this parameter
     */
    public void deleteSmartLockCredential(String aName, String aPassword, String aAccountType, Uri aProfilePictureUri) {
        // A null or empty name or password is rejected with KErrNotReady before availability is
        // checked.
        if (aName != null && aPassword != null && aName.length() != 0 && aPassword.length() != 0) {
            if (!isSmartLockAvailable()) {
                mListener.onCredentialDeleted(TError.KErrAccessDenied, null);
                return;
            }
            // The name doubles as the credential id here. Deletion therefore only matches
            // credentials whose id equals the name.
            Credential.Builder builder = new Credential.Builder(aName).setName(aName).setPassword(aPassword);

            if (aAccountType != null) {
                builder.setAccountType(aAccountType);
            }

            if (aProfilePictureUri != null) {
                builder.setProfilePictureUri(aProfilePictureUri);
            }

            mTempCredential = builder.build();
            deleteSmartLockCredential(mTempCredential);

        } else {
            mListener.onCredentialDeleted(TError.KErrNotReady, null);
        }
    }

    /**
     * Delete smartlock credential
     *
     * @param aCredentials
     */
    private void deleteSmartLockCredential(final Credential aCredentials) {
        if (!isSmartLockAvailable()) {
            mListener.onCredentialDeleted(TError.KErrAccessDenied, null);
            return;
        }

        // The task is set before initApiClient so onConnected knows to repeat the delete. When the
        // client is not yet connected, nothing is reported until then.
        mSmartLockTask = SmartLockTask.DELETE;
        if (initApiClient()) {
            // Running now, so nothing is left for onConnected to replay.
            mSmartLockTask = null;
            // A null credential is only detected once the client is connected. If it is not
            // connected, the reconnect path reaches this check again through mTempCredential.
            if (aCredentials == null) {
                NLog.d(KTag, "nothing to delete");
                mListener.onCredentialDeleted(TError.KErrNotFound, aCredentials);
                return;
            }
            Auth.CredentialsApi.delete(mCredentialsApiClient, aCredentials).setResultCallback(new ResultCallback<Result>() {
                @Override
                public void onResult(Result aResult) {
                    Status status = aResult.getStatus();
                    if (status.isSuccess()) {
                        NLog.d(KTag, "delete the requested credentials success");
                        mListener.onCredentialDeleted(TError.KErrNone, aCredentials);
                    } else {
                        // Handle unsuccessful attempt
                        NLog.d(KTag, "delete the requested credentials failed");
                        mListener.onCredentialDeleted(TError.KErrGeneral, aCredentials);
                    }
                }
            });
        }
    }


    /**
     * Store smartlock credential
     *
     * @param aId
     * @param aName
     * @param aPassword
     */
    public void storeSmartlockCredential(String aId, String aName, String aPassword) {
        storeSmartlockCredential(aId, aName, aPassword, null, null);
    }

    /**
     * Store smartlock credential
     *
     * @param aId
     * @param aName
     * @param aPassword
     * @param aAccountType: optional, use null to skip this parameter
     * @param aProfilePictureUri: optional, use null to skip this parameter
     */
    public void storeSmartlockCredential(String aId, String aName, String aPassword, String aAccountType, Uri aProfilePictureUri) {
        // With no id given, the name is used as the id. For example, ("user", "user", "pw") and
        // (null, "user", "pw") build the same credential.
        if (aId == null) {
            aId = aName;
        }
        if (aName != null && aPassword != null && aName.length() != 0 && aPassword.length() != 0) {
            if (!isSmartLockAvailable()) {
                mListener.onCredentialStored(TError.KErrAccessDenied, null);
                return;
            }
            Credential.Builder builder = new Credential.Builder(aId).setName(aName).setPassword(aPassword);

            if (aAccountType != null) {
                builder.setAccountType(aAccountType);
            }

            if (aProfilePictureUri != null) {
                builder.setProfilePictureUri(aProfilePictureUri);
            }

            mTempCredential = builder.build();
            storeSmartlockCredential(mTempCredential);

        } else {
            mListener.onCredentialStored(TError.KErrNotReady, null);
        }
    }

    /**
     * Store smartlock credential
     *
     * @param aCredential
     */
    public void storeSmartlockCredential(final Credential aCredential) {
        if (!isSmartLockAvailable()) {
            mListener.onCredentialStored(TError.KErrAccessDenied, null);
            return;
        }

        NLog.d(KTag, "do save smartlock");
        // Reported by onActivityResult when the save prompt is confirmed.
        mTempCredential = aCredential;
        // Nothing is left for onConnected to repeat: while not connected, KErrGeneral is reported
        // immediately and the store is dropped.
        mSmartLockTask = null;
        if (!initApiClient()) {
            mListener.onCredentialStored(TError.KErrGeneral, null);
            return;
        } else {
            Auth.CredentialsApi.save(mCredentialsApiClient, aCredential).setResultCallback(new ResultCallback<Result>() {
                @Override
                public void onResult(Result aResult) {
                    NLog.d(KTag, "Auth.CredentialsApi.save: onResult");
                    Status status = aResult.getStatus();
                    if (status.isSuccess()) {
                        // Successfully stored
                        NLog.d(KTag, "Auth.CredentialsApi.save: onResult Success");
                        mListener.onCredentialStored(TError.KErrNone, aCredential);
                    } else {
                        NLog.d(KTag, "Auth.CredentialsApi.save: onResult Not Success");
                        if (status.hasResolution()) {
                            // Try to resolve the save request. This will prompt the user if
                            // the credential is new.
                            try {
                                // the save to open a dialog for the user to save the credential.
                                NLog.d(KTag, "status.hasResolution()");
                                // The outcome of this dialog arrives through onActivityResult with
                                // request code 18, which reports mTempCredential on success.
                                status.startResolutionForResult((Activity) mContext, 18);
                            } catch (IntentSender.SendIntentException e) {
                                // Could not resolve the request
                                NLog.e(KTag, "STATUS: Failed to send resolution.", e);
                                mListener.onCredentialStored(TError.KErrGeneral, aCredential);
                            }
                        } else {
                            // Request has no resolution
                            mListener.onCredentialStored(TError.KErrGeneral, aCredential);
                        }
                    }
                }
            });
        }
    }

    /**
     * Retrieve the smartlock credentials
     *
     * @param aLastAccountOnly to tell retriever that latest used account should be retrieved
     * @param aRequestCode request code used for the resolution and reported back to the listener
     */
    public void retrieveSmartlockCredentials(final boolean aLastAccountOnly, final int aRequestCode) {
        if (!isSmartLockAvailable()) {
            mListener.onCredentialRetrieved(TError.KErrAccessDenied, null, aRequestCode);
            return;
        }

        // Saved for the chooser's result in onActivityResult.
        mRetrievedRequestCode = aRequestCode;
        // Nothing is left for onConnected to repeat: while not connected, KErrGeneral is reported
        // at once and the retrieval is dropped.
        mSmartLockTask = null;

        // onActivityResult handles 19 as a retrieval and 18 as a save. A retrieval resolved under
        // code 18 is therefore reported through onCredentialStored.
        if (aRequestCode == 19) {
            NLog.d(KTag, "retrieve SmartLock Credentials");
        } else if (aRequestCode == 18) {
            NLog.d(KTag, "retrieve for storing SmartLock Credentials");
        }

        if (!initApiClient()) {
            mListener.onCredentialRetrieved(TError.KErrGeneral, null, aRequestCode);
            return;
        } else {
            // Request credentials stored for the user.
            CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
            Auth.CredentialsApi.request(mCredentialsApiClient, request).setResultCallback(new ResultCallback<CredentialRequestResult>() {

                @Override
                public void onResult(CredentialRequestResult aCredentialRequestResult) {
                    if (aCredentialRequestResult.getStatus().isSuccess()) {
                        NLog.d(KTag, "retrieve Old SmartLock Credentials success");

                        mListener.onCredentialRetrieved(TError.KErrNone, aCredentialRequestResult.getCredential(), aRequestCode);
                    } else {
                        // When only the last account is wanted, the chooser is never shown; any
                        // failure ends as KErrNotFound.
                        if (!aLastAccountOnly) {
                            NLog.d(KTag, "doLoginSmartlock is not success");
                            // Unsuccessful request, resolve the error.
                            Status status = aCredentialRequestResult.getStatus();
                            if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                // Prompt the user to choose a saved credential; do not show the hint
                                // selector.
                                NLog.d(KTag, "need resolution");
                                try {
                                    status.startResolutionForResult((Activity) mContext, aRequestCode);
                                    // The result of the chooser arrives in onActivityResult, so no
                                    // listener call is made here.
                                    return;
                                } catch (IntentSender.SendIntentException e) {
                                    NLog.e(KTag, "STATUS: Failed to send resolution." + e);
                                    mListener.onCredentialRetrieved(TError.KErrNotFound, null, aRequestCode);
                                    return;
                                }
                            } else {
                                NLog.e(KTag, "STATUS: Unsuccessful credential request.");
                            }
                        }
                        NLog.d(KTag, "retrieve Old SmartLock Credentials failed");
                        mListener.onCredentialRetrieved(TError.KErrNotFound, null, aRequestCode);
                    }
                }
            });
        }
    }

    /**
     * Handle callback from Smartlock activity
     *
     * @param aRequestCode
     * @param aResultCode
     * @param data
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent data) {
        NLog.d(KTag, "onActivityResult Called");
        // The host activity must forward its results here. Request codes other than 18 and 19 are
        // ignored.
        if (aRequestCode == 18) {
            // Handle Save Result
            if (aResultCode == Activity.RESULT_OK) {
                // Credential Saved.
                NLog.d(KTag, "onActivityResult - Constants.KMgSmartlockStoreRequestCode - Success");
                // Reports the credential of the last store call.
                mListener.onCredentialStored(TError.KErrNone, mTempCredential);
            } else {
                NLog.d(KTag, "onActivityResult - Constants.KMgSmartlockStoreRequestCode - Abort");
                mListener.onCredentialStored(TError.KErrGeneral, null);
            }
        } else if (aRequestCode == 19) {
            if (aResultCode == Activity.RESULT_OK) {
                // Credential Retrieved from selector
                Credential credentials = data.getParcelableExtra(Credential.EXTRA_KEY);
                // Reports the code saved by the last retrieval, which matches aRequestCode only
                // when that retrieval used 19.
                mListener.onCredentialRetrieved(TError.KErrNone, credentials, mRetrievedRequestCode);
            } else {
                mListener.onCredentialRetrieved(TError.KErrNotFound, null, mRetrievedRequestCode);
            }
        }
    }

}
