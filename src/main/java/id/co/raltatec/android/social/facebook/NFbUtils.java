/*
 * Wraps Facebook login and Account Kit phone or email login, and reports each outcome to an
 * IFbSessionObserver as a TError code plus a token or authorization code. Login tries to refresh
 * an existing valid SDK token first and otherwise runs a full read-permission login. That full
 * login clears the session, registers a callback on a new CallbackManager, then launches the SDK
 * login screen. All results come back through onActivityResult, which the host activity must call.
 * The Account Kit request codes route to the stored mObserver, and every other code is forwarded
 * to the current callbackmanager. Successful Facebook tokens are saved with
 * JFbSharedPreferencesManager, and getAccessToken and isLoggedIn read that store.
 */
package id.co.raltatec.android.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitActivity.ResponseType;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.util.Arrays;

public class NFbUtils {
    private static final String TAG = "NFbUtils";

    /**
     * These request codes also pick the Account Kit login type: 999 means phone and 998 means
     * email. onActivityResult treats only these two as Account Kit results, so the host's other
     * request codes must avoid them.
     */
    public static final int AccountKitPhoneRequestCode = 999;
    public static final int AccountKitEmailRequestCode = 998;

    /**
     * Set true after a successful login or token refresh and false by Logout; isLoggedIn does not
     * read it.
     */
    private static boolean mLoggedIn = false;
    /**
     * Replaced on every doLogin or doLoginToPublish, so onActivityResult forwards Facebook results
     * only to the latest manager; while it is still null, those results are dropped.
     */
    private static CallbackManager callbackmanager;
    /**
     * Set only by LoginAccountKit, because the Account Kit result arrives later through the static
     * onActivityResult, which has no observer parameter.
     */
    private static IFbSessionObserver mObserver;

    // *********************************************************
    public static void Login(final Activity aActivity, final IFbSessionObserver aObserver) {
        NLog.d(TAG, "login()");
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(aActivity);
        }

        // An expired token skips the refresh and goes straight to a full interactive login.
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            NLog.d(TAG, "AccessToken already exist. Refreshing access token");

            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(final AccessToken accessToken) {
                    NLog.d(TAG, "Login.AccessTokenRefreshCallback.OnTokenRefreshed");

                    String accTkn = AccessToken.getCurrentAccessToken().getToken();

                    NLog.d(TAG, "accessToken received");
                    // Saving the refreshed token here makes getAccessToken and isLoggedIn report
                    // it.
                    JFbSharedPreferencesManager.getInstance(aActivity).saveAccessToken(accTkn);
                    mLoggedIn = true;
                    aObserver.onAuthenticate(TError.KErrNone, accTkn);
                }

                @Override
                public void OnTokenRefreshFailed(final FacebookException exception) {
                    NLog.d(TAG, "Login.AccessTokenRefreshCallback.OnTokenRefreshFailed");
                    NLog.d(TAG, exception.getMessage());
                    NLog.d(TAG, "Login.AccessTokenRefreshCallback.retryLogin");

                    // If the refresh fails, it falls back to a full login, which begins by logging
                    // out so the failed token is dropped.
                    doLogin(aActivity, aObserver);
                }
            });
        } else {
            doLogin(aActivity, aObserver);
        }
    }

    // **********************************************************
    private static void doLogin(final Activity aActivity, final IFbSessionObserver aObserver) {
        NLog.d(TAG, "Going to do normal facebook login.");

        // Clean
        Logout(aActivity);

        callbackmanager = CallbackManager.Factory.create();
        // Registering on the LoginManager singleton ties the callback to this manager; the
        // callback fires only when the host forwards the activity result through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                NLog.d(TAG, "doLogin Login.FacebookCallback.onSuccess");

                String accessToken = loginResult.getAccessToken().getToken();
                NLog.d(TAG, "accessToken received");
                JFbSharedPreferencesManager.getInstance(aActivity).saveAccessToken(accessToken);
                aObserver.onAuthenticate(TError.KErrNone, accessToken);
                mLoggedIn = true;
            }

            @Override
            public void onCancel() {
                NLog.d(TAG, "doLogin Login.FacebookCallback.onCancel");

                aObserver.onAuthenticate(TError.KErrCancel, null);
            }

            @Override
            public void onError(final FacebookException error) {
                NLog.d(TAG, "doLogin Login.FacebookCallback.onError");
                NLog.d(TAG, error.getMessage());

                aObserver.onAuthenticate(TError.KErrGeneral, null);
            }
        });

        // Starts the SDK login activity; its result returns through the host's onActivityResult,
        // and from there to the callback above.
        LoginManager.getInstance().logInWithReadPermissions(aActivity, Arrays.asList("email", "user_photos", "public_profile"));
    }

    // **********************************************************
    private static void doLoginToPublish(final Activity aActivity, final IFbSessionObserver aObserver) {
        NLog.d(TAG, "Going to ask publish permissions");

        callbackmanager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                NLog.d(TAG, "doLoginToPublish Login.FacebookCallback.onSuccess");

                String accessToken = loginResult.getAccessToken().getToken();
                NLog.d(TAG, "accessToken received");
                JFbSharedPreferencesManager.getInstance(aActivity).saveAccessToken(accessToken);

                // Make one publish request as test
                GraphRequest.Callback callback = new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        NLog.e(TAG, response.toString());
                    }
                };

                Bundle postParams = new Bundle();
                postParams.putString("message", "test automatic posts");

                // The request runs asynchronously and its response is only logged. The observer is
                // told KErrNone right after, whatever the post's outcome.
                GraphRequest request = new GraphRequest(loginResult.getAccessToken(), "feed", postParams, HttpMethod.POST, callback);
                request.executeAsync();

                aObserver.onAuthenticate(TError.KErrNone, accessToken);
                mLoggedIn = true;
            }

            @Override
            public void onCancel() {
                NLog.d(TAG, "doLoginToPublish Login.FacebookCallback.onCancel");

                aObserver.onAuthenticate(TError.KErrCancel, null);
            }

            @Override
            public void onError(final FacebookException error) {
                NLog.d(TAG, "doLoginToPublish Login.FacebookCallback.onError");
                NLog.d(TAG, error.getMessage());

                aObserver.onAuthenticate(TError.KErrGeneral, null);
            }
        });

        LoginManager.getInstance().logInWithPublishPermissions(aActivity, Arrays.asList("publish_actions"));
    }

    // *********************************************************
    public static void Logout(Activity aActivity) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(aActivity);
        }

        if (AccessToken.getCurrentAccessToken() == null) {
            NLog.d(TAG, "Facebook already logged out.");
        } else {
            NLog.d(TAG, "Facebook is going to be logged out.");

            LoginManager.getInstance().logOut();
            JFbSharedPreferencesManager.getInstance(aActivity).clearAccessToken();

            mLoggedIn = false;
        }
    }

    // *********************************************************
    public static String getAccessToken(Activity aActivity) {
        return JFbSharedPreferencesManager.getInstance(aActivity).loadAccessToken();
    }

    // *********************************************************
    public static boolean isLoggedIn(Activity aActivity) {
        String accessToken = getAccessToken(aActivity);
        return !accessToken.isEmpty();
    }

    // *********************************************************
    public static void LoginAccountKit(final Activity aActivity, final int aRequestCode, final IFbSessionObserver aObserver, final String aEmail) {
        NLog.d(TAG, "LoginAccountKit()");

        mObserver = aObserver;

        if (!AccountKit.isInitialized()) {
            AccountKit.initialize(aActivity, new AccountKit.InitializeCallback() {
                @Override
                public void onInitialized() {
                    doLoginAccountKit(aActivity, aRequestCode, aObserver, aEmail);
                }
            });
        } else {
            doLoginAccountKit(aActivity, aRequestCode, aObserver, aEmail);
        }
    }

    // *********************************************************
    public static void doLoginAccountKit(final Activity aActivity, final int aRequestCode, final IFbSessionObserver aObserver, String aEmail) {
        com.facebook.accountkit.AccessToken accessToken = AccountKit.getCurrentAccessToken();

        if (accessToken != null) {
            //Handle Returning User
            aObserver.onAuthenticate(TError.KErrNone, accessToken.getToken());
        } else {
            //Handle new or logged out user
            final Intent intent = new Intent(aActivity, AccountKitActivity.class);

            LoginType loginType = null;
            // Maps the request code to a login type: 999 gives PHONE and 998 gives EMAIL. Any
            // other code, for example 100, reports KErrGeneral and starts no activity.
            if (aRequestCode == AccountKitPhoneRequestCode) {
                loginType = LoginType.PHONE;
            } else if (aRequestCode == AccountKitEmailRequestCode) {
                loginType = LoginType.EMAIL;
            } else {
                // Invalid RequestCode
                aObserver.onAuthenticate(TError.KErrGeneral, null);
                return;
            }

            // ResponseType.CODE makes Account Kit return an authorization code rather than an
            // access token, and onActivityResult passes that code on.
            AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                    loginType,
                    ResponseType.CODE);

            // Set the Email
            if (aEmail != null && !aEmail.isEmpty()) {
                configurationBuilder.setInitialEmail(aEmail);
            }

            // AccountKitActivity reads its configuration from this extra key.
            intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
            // Launching with the same request code is what lets onActivityResult recognize this as
            // an Account Kit result.
            aActivity.startActivityForResult(intent, aRequestCode);
        }
    }

    // **************************************************************************
    public static void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        // handle call back from account kit or from the facebook sdk
        NLog.d(TAG, "onActivityResult()");

        if (aRequestCode == AccountKitPhoneRequestCode || aRequestCode == AccountKitEmailRequestCode) {
            // CALL BACK FROM ACCOUNT KIT
            if (mObserver != null) {
                // The checks run in order: error first, then cancel, then the code. A null or
                // empty authorization code counts as a failure rather than a success.
                AccountKitLoginResult loginResult = aData.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);

                if (loginResult.getError() != null) {
                    mObserver.onAuthenticate(TError.KErrGeneral, null);
                } else if (loginResult.wasCancelled()) {
                    mObserver.onAuthenticate(TError.KErrCancel, null);
                } else {
                    if (loginResult.getAuthorizationCode() == null || loginResult.getAuthorizationCode().isEmpty()) {
                        NLog.d(TAG, "authorizationCode: null");
                        mObserver.onAuthenticate(TError.KErrGeneral, null);
                    } else {
                        mObserver.onAuthenticate(TError.KErrNone, loginResult.getAuthorizationCode());
                    }
                }
            }
        } else {
            // CALL BACK FROM FB SDK ACTIVITY
            if (callbackmanager != null) {
                callbackmanager.onActivityResult(aRequestCode, aResultCode, aData);
            }
        }
    }

    // *************************************************************************
}
