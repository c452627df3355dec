/*
 * Runs the SDK's account flows: social logins (Facebook, Google, Line), platform login and
 * registration, guest "play now" accounts, credential updates, Facebook binding and password
 * reset. Each starter sets mLoginSource and sends a request through the request factory, tagged
 * with a task index. Every response comes back through OnComplete, which checks it and routes it
 * by that index to a handler. On success a handler parses the member, stores it in preferences and
 * shared settings, fires SDK events, records it in mMember and calls the listener. getInstance
 * must run first with an Activity context, because the social logins and the success handlers cast
 * mContext to Activity.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;
import id.co.raltatec.android.sdk.core.net.response.MgRegistrationResponse;
import id.co.raltatec.android.sdk.core.net.response.ResetPasswordResponse;
import id.co.raltatec.android.sdk.core.net.response.SecretQuestionResponse;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;
import id.co.raltatec.android.social.facebook.IFbSessionObserver;
import id.co.raltatec.android.social.facebook.NFbUtils;
import id.co.raltatec.android.social.gplus.IGpObserver;
import id.co.raltatec.android.social.gplus.NGpUtils;
import id.co.raltatec.android.social.line.ILineSessionObserver;
import id.co.raltatec.android.social.line.NLineFreeUtils;
import id.co.raltatec.android.social.line.NLineUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

import okhttp3.Call;

public class AccountManager
{
    private final static String KTag = "MGSDK.AccountManager";
    /**
     * Single shared instance, created on the first getInstance call; later calls reuse it and only
     * swap its context and listener.
     */
    private static AccountManager mInstance = null;

    /**
     * Each task index tags one kind of HTTP request so OnComplete can pick its handler; starters
     * that share a handler share an index, for example both doAuthenticatePlatformLogin and
     * doLoginPlatform send KHttpTaskIndexAuthenticateMGLogin.
     */
    private static final int KHttpTaskIndexAuthenticateFBLogin = 0;
    private static final int KHttpTaskIndexAuthenticateGPlusLogin = 1;
    private static final int KHttpTaskIndexAuthenticateMGLogin = 2;
    private static final int KHttpTaskIndexAuthenticatePlayNow = 3;
    private static final int KHttpTaskIndexRegisterPlayNowLogin = 4;
    private static final int KHttpTaskIndexMGRegistration = 5;
    private static final int KHttpTaskIndexUpdateCredentials = 6;
    private static final int KHttpTaskIndexResetPassword = 7;
    private static final int KHttpTaskIndexGetSecretQuestion = 8;
    private static final int KHttpTaskIndexBindFacebookAccount = 9;
    private static final int KHttpTaskIndexDownloadProfilePicture = 10;
    private static final int KHttpTaskIndexBindFbAccountKit = 11;
    private static final int KHttpTaskIndexAuthenticateLineLogin = 12;

    /**
     * Pool of 83 characters (26 upper-case, 26 lower-case, 10 digits and 21 symbols) from which
     * genRandomPassword draws.
     */
    private static final char[] mCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789#$%^&*()_-=+,.:;|{}[]".toCharArray();

    /**
     * Replaced with the caller's context on every getInstance call; methods cast it to Activity
     * for social logins and SDK events, while the preference managers were built from the
     * application context.
     */
    private Context mContext;

    /**
     * Email from the most recent doResetPassword call, returned with the secret questions by
     * handleGetSecretQuestion, whose response carries no email of its own.
     */
    private String mEmail;

    /**
     * Receives every success and failure callback; getInstance keeps the previous listener when
     * passed null, so one must have been set before any request completes.
     */
    private AccountManagerListener mListener;

    /**
     * Login source of the latest request, set by each starter and read by the response handlers to
     * tag the member. Handlers may rewrite "line" to "platform". Because it is one field,
     * overlapping requests of different sources all see the last value written.
     */
    private String mLoginSource;

    /**
     * Member from the last successful login, registration or bind; the profile picture handler
     * reads its image URL and attaches the decoded bitmap to it.
     */
    private SMember mMember;

    /**
     * Per-app storage for the token, member, login source, play-now token and counters that the
     * handlers read and write.
     */
    private SharedPreferencesManager mPrefsManager;
    /**
     * Cross-game account store: each successful handler writes an SAccount here, and
     * handleLoginRequest reads the guest flag back for play-now logins.
     */
    private SharedSettingsManager mSharedSettingsMgr;

    /**
     * Calls started by the request methods, kept so cancelAllTask can cancel them; entries are
     * removed only by cancelAllTask, not when a call completes.
     */
    private ArrayList<Call> mCallList;

	/**
	 * Builds the instance only once, from the application context, but sets mContext to the
	 * context passed on each call. A later call from a different Activity therefore redirects all
	 * later casts and string lookups to that Activity.
	 */
	public static AccountManager getInstance(Context aContext, AccountManagerListener aListener) {
        if (mInstance == null) {
            mInstance = new AccountManager(aContext.getApplicationContext());
        }

        mInstance.mContext = aContext;

        if (aListener != null)
            mInstance.mListener = aListener;

        return mInstance;
    }

    /**
     * Preference managers get the application context, so they do not hold on to any Activity that
     * created the singleton.
     */
    private AccountManager(Context aContext) {
        mPrefsManager = SharedPreferencesManager.getInstance(aContext);
        mSharedSettingsMgr = SharedSettingsManager.getInstance(aContext);

        mCallList = new ArrayList<>();
    }

    /**
     * Authenticate to Raltatec with a Facebook token
     * @param aFbToken*/
    private void authenticateRaltatecFromFbToken(String aFbToken) {
        // Source is set before sending so handleLoginRequest can tag the member "facebook" when
        // the response arrives.
        mLoginSource = "facebook";

        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postFbAuthenticationRequestPckg(aFbToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexAuthenticateFBLogin, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Same flow as the Facebook token login, with source "google" and a Google access token.
     */
    private void authenticateRaltatecFromGpToken(String aGpToken) {
        mLoginSource = "google";

        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postGpAuthenticationRequestPckg(aGpToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexAuthenticateGPlusLogin, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Source "line" may later become "platform" in handleLoginRequest when the member is not a
     * temporary guest.
     */
    private void authenticateRaltatecFromLineToken(String aLineToken) {
        mLoginSource = "line";

        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postLineAuthenticationRequestPckg(aLineToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexAuthenticateLineLogin, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Shared by doPlayNowLogin only; the caller picks the task index and sets mLoginSource itself,
     * because this method sets neither on its own.
     */
    private void register(final int aHttpTask, String aUsername, String aPassword, String aEmail) {
        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postRegistrationRequestPckg(aUsername, aPassword, aEmail, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(aHttpTask, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Register a new platform account
     * @param aUsername
     * @param aPassword
     * @param aEmail*/
    public void doPlatformRegistration(String aUsername, String aPassword, String aEmail) {
        // Fixes the source at "platform" and tags the call KHttpTaskIndexMGRegistration, so the
        // handler clears old user data and stores the member as a permanent, non-guest account.
        mLoginSource = "platform";

        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postRegistrationRequestPckg(aUsername, aPassword, aEmail, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexMGRegistration, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Authenticate with a play now token
     * @param aToken*/
    public void doAuthenticatePlayNowToken(String aToken, String aLoginSource) {
        // Same token request as doAuthenticatePlatformLogin; only the task index differs, and both
        // indices are routed to handleLoginRequest.
        NLog.d(KTag, "doAuthenticatePlayNowToken() - sending request");
        mLoginSource = aLoginSource;
        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postMgTokenAuthenticationRequestPckg(aToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexAuthenticatePlayNow, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Authenticate with a platform token
     * @param aToken*/
    public void doAuthenticatePlatformLogin(String aToken, String aLoginSource) {
        // Login source comes from the caller rather than being fixed, so a stored token can be
        // revalidated under its original source.
        NLog.d(KTag, "doAuthenticatePlatformLogin() - sending request");

        mLoginSource = aLoginSource;
        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postMgTokenAuthenticationRequestPckg(aToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexAuthenticateMGLogin, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Login with platform username and password
     * @param aUsername
     * @param aPassword*/
    public void doLoginPlatform(String aUsername, String aPassword) {
        // Username and password go out in the request; the response is handled like every other
        // login.
        mLoginSource = "platform";

        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postMgAuthenticationRequestPckg(aUsername, aPassword, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexAuthenticateMGLogin, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Called to update credential
     * @param aUsername
     * @param aPassword
     * @param aEmail*/
    public void doUpdateCredentials(String aUsername, String aPassword, String aEmail) {
        // Sends the current stored token with the new credentials; with
        // KHttpTaskIndexUpdateCredentials the handler turns a guest into a permanent account and
        // keeps the last server.
        String token = mPrefsManager.loadMgToken();

        mLoginSource = "platform";

        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postUpdateCredentialsRequestPckg(aUsername, aPassword, aEmail, token,
                        new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                OnComplete(KHttpTaskIndexUpdateCredentials, aStatusCode,
                                        aResponse);
                            }
                        }));
    }

    /**
     * Called to update Line credential
     * @param aUsername
     * @param aEmail*/
    public void doUpdateLineCredentials(String aUsername, String aEmail) {
        // Line variant sends no password and sets source "line"; the handler rewrites that to
        // "platform" when the returned member is not a temporary guest.
        String token = mPrefsManager.loadMgToken();

        mLoginSource = "line";
        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postUpdateLineCredentialsRequestPckg(aUsername, aEmail, token,
                        new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                OnComplete(KHttpTaskIndexUpdateCredentials, aStatusCode,
                                        aResponse);
                            }
                        }));
    }

    /**
     * Called to reset password
     * @param aEmail*/
    public void doResetPassword(String aEmail, String aSecretQuestionId, String aAnswer) {
        // keep current email information
        mEmail = aEmail;
        // The same method covers both the first attempt and the retry with a question id and
        // answer; an access-denied reply triggers a secret question fetch.
        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .postPasswordResetRequestPckg(aEmail, aSecretQuestionId, aAnswer,
                        new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                OnComplete(KHttpTaskIndexResetPassword, aStatusCode, aResponse);
                            }
                        }));
    }

    /**
     * Called to get Secret Question*/
    private void getSecretQuestion() {
        // Reached only from handleResetPasswordRequest after an access-denied reset; the reply is
        // delivered together with mEmail.
        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext).postSecretQuestionPckg(
                new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexGetSecretQuestion, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Called to bind facebook account
     * @param aFbToken
     * @param aToken*/
    private void bindFacebookAccount(String aFbToken, String aToken) {
        // Sends the Facebook token with the current stored token; failures go to
        // onBindFacebookFailed rather than onFailed.
        mLoginSource = "facebook";

        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .getBindFacebookRequestPckg(aFbToken, aToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                    @Override
                    public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                        OnComplete(KHttpTaskIndexBindFacebookAccount, aStatusCode, aResponse);
                    }
                }));
    }

    /**
     * Called to bind Facebook Account Kit
     * @param aAuthorizationCode
     * @param aMethod
     * @param aToken*/
    private void doBindFbAccountKit(String aAuthorizationCode, String aMethod, String aToken) {
        // Responses tagged KHttpTaskIndexBindFbAccountKit have no case in OnComplete, so they only
        // pass through the shared validation step.
        mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
                .getBindFbAccountKitRequestPckg(aAuthorizationCode, aMethod, aToken,
                        new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                OnComplete(KHttpTaskIndexBindFbAccountKit, aStatusCode, aResponse);
                            }
                        }));
    }

    /**
     * Called to bind facebook account.
     * First call FB Login*/
    public TError doBindFacebookAccount()	{
        // Returns KErrNone right away, before the Facebook login finishes; the real result arrives
        // later through the listener.
        NLog.d(KTag, "doBindFacebookAccount() called");

        // The bind request needs both tokens, so it is sent only after Facebook login succeeds,
        // together with the stored token.
        NFbUtils.Login((Activity)mContext, new IFbSessionObserver() {
            @Override
            public void onAuthenticate(TError aError, String aAccessToken) {
                if (aError == TError.KErrNone) {
                    NLog.d(KTag, "Login OK.");
                    bindFacebookAccount(aAccessToken, mPrefsManager.loadMgToken());
                }
                else {
                    NLog.d(KTag, "Login No. Error: " + aError.toString());
                    mListener.onBindFacebookFailed(aError, mContext.getString(SdkUtils.msgFailConnectFb));
                }
            }
        });

        return TError.KErrNone;
    }

    /**
     * Login with Facebook*/
    public void doFBLogin() {
        NLog.d(KTag, "doFBLogin() called");

        // Facebook login happens in the social SDK first; only its access token is then sent to
        // the server.
        NFbUtils.Login((Activity) mContext, new IFbSessionObserver() {
            @Override
            public void onAuthenticate(TError aError, String aAccessToken) {
                if (aError == TError.KErrNone) {
                    NLog.d(KTag, "Login OK.");

                    authenticateRaltatecFromFbToken(aAccessToken);
                } else {
                    NLog.d(KTag, "Login No. Error: " + aError.toString());
                    mListener.onFailed(aError, mContext.getString(SdkUtils.msgFailConnectFb));
                }
            }
        });
    }

    /**
     * Login with Google*/
    public void doGPLogin() {
        NLog.d(KTag, "doGPLogin() called");

        // When a Google session already exists, this call only logs out and returns; the caller
        // has to call again to start a login.
        if (NGpUtils.isLoggedIn())
            NGpUtils.logout((Activity) mContext);
        else {
            NGpUtils.login((Activity) mContext,
                    new IGpObserver() {
                        @Override
                        public void onAuthenticate(TError aError, String aAccessToken) {
                            if (aError == TError.KErrNone) {
                                NLog.d(KTag, "Login OK.");

                                // Signs out of Google as soon as the token is obtained, so the
                                // next call takes the login branch rather than the logout branch.
                                NGpUtils.logout((Activity) mContext);
                                authenticateRaltatecFromGpToken(aAccessToken);
                            } else {
                                NLog.d(KTag, "Login No. Error: " + aError.toString());
                                mListener.onFailed(aError, mContext.getString(SdkUtils.msgFailConnectGoogle));
                            }
                        }
                    });
        }
    }

    /**
     * Login with Line*/
    public void doLineLogin(Activity aActivity) {
        NLog.d(KTag, "doLineLogin() called");

        // Channel id is read from the manifest; a missing or empty id fails at once with
        // KErrNotFound and no login is attempted.
        String appId = ManifestData.getLineChannelId(aActivity);
        NLog.d(KTag, "Line appId: " + appId);

        if (appId == null || appId.isEmpty()) {
            mListener.onFailed(TError.KErrNotFound, mContext.getString(SdkUtils.msgFailConnectLine));
            return;
        }

        NLineFreeUtils.Login(aActivity, appId, 30, new ILineSessionObserver() {
            @Override
            public void onAuthenticate(TError aError, String aMessage, String aAccessToken) {
                // Counts as success only with KErrNone and a non-empty token; on failure the SDK
                // message is preferred and the local string is the fallback.
                if (aError == TError.KErrNone && !aAccessToken.isEmpty()) {
                    NLog.d(KTag, "Login OK.");
                    authenticateRaltatecFromLineToken(aAccessToken);
                } else {
                    NLog.d(KTag, "Login No. Error: " + aError.toString());
                    if (aMessage == null || aMessage.isEmpty()) {
                        mListener.onFailed(aError, mContext.getString(SdkUtils.msgFailConnectLine));
                    } else {
                        mListener.onFailed(aError, aMessage);
                    }
                }
            }
        });
    }

    /**
     * Check if current authentications (line or device token) is still valid*/
    public void isAuthenticationValid(final AuthValidationListener aListener) {
        // For "line" the answer comes from the Line SDK asynchronously. Every other source is
        // judged only by whether a stored token is non-empty, with no server round trip.
        String loginSource = mPrefsManager.loadLoginSource();

        if (loginSource.equals("line")) {
            NLineUtils.isAuthValid(new ILineSessionObserver() {
                @Override
                public void onAuthenticate(TError aError, String aMessage, String aAccessToken) {
                    if (aError == TError.KErrNone) {
                        aListener.onComplete(true);
                    } else {
                        aListener.onComplete(false);
                    }
                }
            });
        } else {
            String token = mPrefsManager.loadMgToken();

            if (token == null || token.isEmpty()) {
                aListener.onComplete(false);
            }
            else {
                aListener.onComplete(true);
            }
        }
    }

    /**
     * Log out from Facebook
     * @param aActivity*/
    public void doLogout(Activity aActivity) {
        // Only signs out of the Facebook SDK; stored member data and tokens are left as they are.
        NFbUtils.Logout(aActivity);
    }

    /**
     * Login as play now guest, registering a new guest account when needed
     * @param aCreateNew*/
    public void doPlayNowLogin(boolean aCreateNew) {
        // Marks the session as play-now before anything else, so the flag stored in shared
        // settings by the handler reflects this login path.
        mPrefsManager.saveIsLoginFromPlayNow(true);
        String oldGuestToken = mPrefsManager.loadPlayNowToken();

        // Reuses the stored guest token unless a new account is asked for or none is stored, and
        // then authenticates it under the stored login source.
        if (oldGuestToken != null && !oldGuestToken.isEmpty() && !aCreateNew) {
            doAuthenticatePlayNowToken(oldGuestToken, mPrefsManager.loadLoginSource());
        } else {
            // New guest name: MD5 of the current time plus the device id, cut to its first 8 hex
            // characters, appended to the platform prefix and upper-cased. For example, prefix
            // "ab" and digest "1f3c9e07..." give "AB1F3C9E07".
            String unix = Long.toString(NDateTimeUtils.GetCurrentDateTime());
            String deviceId = NAppUtils.GetAndroidId(mContext);
            String postfix = NCryptoUtils.Md5(unix + deviceId);
            NLog.d(KTag, String.format("postfix: %s", postfix));

            // we'll just use 1st 8 characters out of 32characters generated
            postfix = postfix.substring(0, 8);

            final String guestUsername = (ManifestData.getPlatform(mContext)
                    .getAccountPrefix() + postfix).toUpperCase();
            final String guestPassword = genRandomPassword();
            mLoginSource = "playnow";

            NLog.d(KTag, String.format("Generated temporary user credential - username: %s",
                    guestUsername));

            // also add fake email pattern
            register(KHttpTaskIndexRegisterPlayNowLogin, guestUsername, guestPassword,
                    String.format("%s@%s.com", guestUsername, guestUsername));
        }
    }

    /**
     * Draws 10 characters uniformly from mCharacters with SecureRandom; the password is sent at
     * registration and not stored by this class.
     */
    private String genRandomPassword() {
        SecureRandom rand = new SecureRandom();
        StringBuilder sb = new StringBuilder();

        int numChars = mCharacters.length;

        for (int i = 0; i < 10; i++) {
            int index = rand.nextInt(numChars);

            sb.append(mCharacters[index]);
        }

        return sb.toString();
    }

    /**
     * Every request ends here. A non-null message from validateResponse fails the task before any
     * parsing. Otherwise the task index picks the handler, and indices with no case stop after
     * validation.
     */
    public void OnComplete(int aIndex, int aStatusCode, byte[] aResponse) {
        NLog.d(KTag, "OnComplete - start: aIndex = " + aIndex);

        String errorMsg = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
        if (errorMsg != null) {
            mListener.onFailed(TError.KErrGeneral, errorMsg);
            return;
        }

        // Registration, play-now registration and credential update share a handler that branches
        // on aIndex; the separate update case still passes its own index.
        switch (aIndex) {
            case KHttpTaskIndexAuthenticateFBLogin:
            case KHttpTaskIndexAuthenticateGPlusLogin:
            case KHttpTaskIndexAuthenticateMGLogin:
            case KHttpTaskIndexAuthenticatePlayNow:
            case KHttpTaskIndexAuthenticateLineLogin:
                handleLoginRequest(aResponse);
                break;
            case KHttpTaskIndexRegisterPlayNowLogin:
            case KHttpTaskIndexMGRegistration:
                handleRegisterCredentialRequest(aIndex, aResponse);
                break;
            case KHttpTaskIndexUpdateCredentials:
                handleRegisterCredentialRequest(aIndex, aResponse);
                break;
            case KHttpTaskIndexResetPassword:
                handleResetPasswordRequest(aResponse);
                break;
            case KHttpTaskIndexGetSecretQuestion:
                handleGetSecretQuestion(aResponse);
                break;
            case KHttpTaskIndexBindFacebookAccount:
                handleBindFacebookAccountRequest(aIndex, aResponse);
                break;
            // Profile picture downloads also pass through validation, so a failed download reports
            // onFailed to the listener even after the login already succeeded.
            case KHttpTaskIndexDownloadProfilePicture:
                handleDownloadProfilePictureRequest(aResponse);
                break;
            default:
                break;
        }
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NLog.d(KTag, "onActivityResult Called");

        // Request code 0 is treated as the Google sign-in result: OK resumes the connection and a
        // cancel reports KErrCancel with an empty message. Any other code is handed to both the
        // Facebook and Line SDKs.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                NGpUtils.reconnect();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mListener.onFailed(TError.KErrCancel, "");
            }
        } else {
            NFbUtils.onActivityResult(requestCode, resultCode, data);
            NLineFreeUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Save user data to SharedPreferencesManager
     * @param aMember
     * @param bNewMember*/
    protected void saveMemberToPreferences(SMember aMember, boolean bNewMember) {
        // When bNewMember is true the last server is reset to null, so a new or freshly logged-in
        // member does not inherit the previous user's server.
        mPrefsManager.saveMember(aMember);

        if (bNewMember) {
            mPrefsManager.saveLastServer(null);
        }
    }

    /**
     * Handle request for Register and Update credential
     * @param aIndex
     * @param aResponse*/
    private void handleRegisterCredentialRequest(int aIndex, byte[] aResponse) {
        // A null parse result means the body could not be read as a registration response, which
        // is reported as KErrGeneral.
        MgRegistrationResponse regResponse = MgSdkResponseParser.ToResponse(aResponse,
                MgRegistrationResponse.class);

        if (regResponse == null) {
            NLog.d(KTag, "regResponse==null");
            mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
        } else {
            NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - error: " + regResponse.getError());
            NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - message: " + regResponse.getMessage());
            NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - additional_error_code: " + regResponse.getErrorCode());

            if (regResponse.getError() == TError.KErrNone.Number()) {
                SMember m = regResponse.getMember();

                if (m == null) {
                    NLog.d(KTag, "member==null");
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblCantSaveLoginStatus));
                } else {
                    NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - member.id: " + m.getId());

                    // A Line session whose member is a full account is recorded as "platform";
                    // this rewrites the shared field, which later requests in this instance then
                    // see.
                    if (mLoginSource.equals("line") && !m.isTemporaryGuest()) {
                        mLoginSource = "platform";
                    }
                    m.setLoginSource(mLoginSource);

                    // Registration ends the current SDK session and wipes stored user data before
                    // saving, so nothing from the previous account remains.
                    if (aIndex == KHttpTaskIndexMGRegistration) {
                        RaltatecAndroidSdk.getInstance((Activity)mContext).events().onFinishUserSession();

                        mPrefsManager.clearUserData();

                        m.setIsTemporaryGuest(false);
                        saveMemberToPreferences(m, true);
                        RaltatecAndroidSdk.getInstance((Activity)mContext).events().onRegistration(mLoginSource);

                    } else if (aIndex == KHttpTaskIndexRegisterPlayNowLogin) {
                        // Guest registration marks the member temporary and stores its token, so
                        // doPlayNowLogin can log in to the same guest later.
                        RaltatecAndroidSdk.getInstance((Activity)mContext).events().onFinishUserSession();

                        mPrefsManager.clearUserData();

                        m.setIsTemporaryGuest(true);
                        savePlayNowToken(m.getToken(), m.isTemporaryGuest());
                        saveMemberToPreferences(m, true);
                        RaltatecAndroidSdk.getInstance((Activity)mContext).events().onRegistration(mLoginSource);

                    } else if (aIndex == KHttpTaskIndexUpdateCredentials) {
                        // Updating credentials promotes the member to a permanent account in
                        // place; passing false to saveMemberToPreferences keeps the last server.
                        m.setIsTemporaryGuest(false);

                        savePlayNowToken(m.getToken(), m.isTemporaryGuest());
                        saveMemberToPreferences(m, false);
                        RaltatecAndroidSdk.getInstance((Activity)mContext).events().onVerify("platform");
                    }

                    // save shared settings
                    mSharedSettingsMgr.saveSharedAccount(new SAccount(m.getUsername(),
                            m.getToken(),
                            ManifestData.getGameName(mContext),
                            NDateTimeUtils.GetCurrentDateTime(),
                            m.isTemporaryGuest(),
                            mPrefsManager.loadIsLoginFromPlayNow(),
                            m.getLoginSource()));

                    // Every successful registration, play-now registration or update adds one to
                    // the login rating counter, as logins do.
                    int loginCtr = mPrefsManager.loadLoginRatingCounter();
                    mPrefsManager.saveLoginRatingCounter(loginCtr + 1);

                    mMember = m;

                    mListener.onSuccess(TError.KErrNone, "", m);
                }
            }
            else if (regResponse.getError() == TError.KErrAlreadyExists.Number()) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrAlreadyExists, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrAlreadyExists, mContext.getString(SdkUtils.lblUsernameAlreadyExist));
                }
            } else if (regResponse.getError() == TError.KErrAccessDenied.Number()) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrAccessDenied, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrAccessDenied, mContext.getString(SdkUtils.msgWrongUsernameOrPassword));
                }
            } else if (regResponse.getError() == TError.KErrUnknown.Number()) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgErrorServer));
                }
            } else if (regResponse.getError() == -40) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblUsernameOrPasswordTooLong));
                }
            } else if (regResponse.getError() == -50) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblUsernameOrPasswordTooShort));
                }
            } else if (regResponse.getError() == -51) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblUsernameOrPasswordNotAllowed));
                }
            } else if (regResponse.getError() == -52) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgEmailAlreadyUsed));
                }
            } else if (regResponse.getErrorCode() == -101) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrPermissionDenied, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrPermissionDenied, mContext.getString(SdkUtils.msgPasswordChanged));
                }
            } else if (regResponse.getErrorCode() == -102) {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgSignatureTimeout));
                }
            } else {
                if (regResponse.getMessage() != null && !regResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgUnknownProblem));
                }
            }
        }
    }

    /**
     * Handle request for Bind Facebook Account
     * @param aIndex
     * @param aResponse*/
    private void handleBindFacebookAccountRequest(int aIndex, byte[] aResponse) {
        NLog.d(KTag, "handleBindFacebookAccountRequest()");

        // Parses the same registration response shape as registration, but every failure is
        // reported through onBindFacebookFailed.
        MgRegistrationResponse regResponse = MgSdkResponseParser.ToResponse(aResponse, MgRegistrationResponse.class);

        if (regResponse == null) {
            NLog.d(KTag, "regResponse==null");
            mListener.onBindFacebookFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
        } else {
            NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - error: " + regResponse.getError());
            NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - message: " + regResponse.getMessage());
            NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - additional_error_code: " + regResponse.getErrorCode());

            if (regResponse.getError() == TError.KErrNone.Number()) {
                SMember m = regResponse.getMember();

                if (m == null) {
                    NLog.d(KTag, "member==null");
                    mListener.onBindFacebookFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblCantSaveLoginStatus));
                } else {
                    // A bound account is always permanent, so the guest flag is cleared before the
                    // token is stored and the member is saved without resetting the last server.
                    m.setIsTemporaryGuest(false);

                    NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - member.id: " + m.getId());

                    savePlayNowToken(m.getToken(), m.isTemporaryGuest());
                    m.setLoginSource(mLoginSource);
                    saveMemberToPreferences(m, false);
                    // mLoginSource was set to "facebook" by bindFacebookAccount and is stored on
                    // the member; the event reports the verification as "facebook".
                    RaltatecAndroidSdk.getInstance((Activity)mContext).events().onVerify("facebook");

                    // save shared settings
                    mSharedSettingsMgr.saveSharedAccount(new SAccount(m.getUsername(),
                            m.getToken(),
                            ManifestData.getGameName(mContext),
                            NDateTimeUtils.GetCurrentDateTime(),
                            m.isTemporaryGuest(),
                            mPrefsManager.loadIsLoginFromPlayNow(),
                            m.getLoginSource()));

                    mMember = m;

                    mListener.onSuccess(TError.KErrNone, "", m);
                }
            } else if (regResponse.getError() == TError.KErrAlreadyExists.Number()) {
                mListener.onBindFacebookFailed(TError.KErrAlreadyExists, regResponse.getMessage());
            } else {
                mListener.onBindFacebookFailed(TError.KErrUnknown, regResponse.getMessage());
            }
        }
    }

    /**
     * Shared by all five login task indices, so the login source must already have been set by the
     * starter before the response arrives.
     */
    public void handleLoginRequest(byte[] aResponse) {
        NLog.d(KTag, "handleLoginRequest() Called");

        AuthenticationResponse authResponse = MgSdkResponseParser.ToResponse(aResponse, AuthenticationResponse.class);

        if (authResponse == null) {
            NLog.d(KTag, "authResponse==null");
            mListener.onFailed (TError.KErrGeneral, mContext.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
        } else {
            NLog.d(KTag, "handleLoginRequest::OnComplete - error: " + authResponse.getError());
            NLog.d(KTag, "handleLoginRequest::OnComplete - message: " + authResponse.getMessage());
            NLog.d(KTag, "handleLoginRequest::OnComplete - additional_error_code: " + authResponse.getErrorCode());

            if (authResponse.getError() == TError.KErrNone.Number()) {
                SMember m = authResponse.getMember();

                if (m == null) {
                    NLog.d(KTag, "member==null");
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblCantSaveLoginStatus2));
                } else {
                    // Successful login ends the previous SDK session and clears stored user data
                    // before the new member is saved.
                    RaltatecAndroidSdk.getInstance((Activity)mContext).events().onFinishUserSession();
                    mPrefsManager.clearUserData();

                    // check if logged-in is a temporary guest or not.
                    if (m.getEmail().equalsIgnoreCase(String.format("%s@%s.com", m.getUsername(), m.getUsername()))) {
                        m.setIsTemporaryGuest(true);
                    } else {
                        m.setIsTemporaryGuest(false);
                    }

                    if (mLoginSource.equals("line") && !m.isTemporaryGuest()) {
                        mLoginSource = "platform";
                    }
                    m.setLoginSource(mLoginSource);

                    // For play-now, the guest flag stored in shared settings for this username
                    // overrides the email check, and the play-now token is refreshed.
                    if (mLoginSource.equalsIgnoreCase("playnow")) {
                        SAccount sa = SharedSettingsManager.getInstance(mContext).getAccountFromUsername(m.getUsername());

                        if (sa != null)
                            m.setIsTemporaryGuest(sa.isTempAccount());

                        savePlayNowToken(m.getToken(), m.isTemporaryGuest());
                    }

                    NLog.d(KTag, "handleLoginRequest::OnComplete - member.id: " + m.getId());
                    NLog.d(KTag, "handleAuthenticateMgToken::OnComplete = login_source: " + m.getLoginSource());

                    // Passing true resets the last server for every login, even when it is the
                    // same user logging in again.
                    saveMemberToPreferences(m, true);

                    // save shared settings
                    mSharedSettingsMgr.saveSharedAccount(new SAccount(m.getUsername(),
                            m.getToken(),
                            ManifestData.getGameName(mContext),
                            NDateTimeUtils.GetCurrentDateTime(),
                            m.isTemporaryGuest(),
                            mPrefsManager.loadIsLoginFromPlayNow(),
                            mLoginSource));

                    NLog.d(KTag, "OnComplete - finishing");

                    // Must be set before the picture download below, because that code and its
                    // response handler both read mMember's image URL.
                    mMember = m;

                    // notify user has log-in/registered
                    if (m.getIsRegister()) {
                        RaltatecAndroidSdk.getInstance((Activity)mContext).events().onRegistration(mLoginSource);
                    }
                    else {
                        RaltatecAndroidSdk.getInstance((Activity)mContext).events().onLogin(mLoginSource);
                    }

                    int loginCtr = mPrefsManager.loadLoginRatingCounter();
                    mPrefsManager.saveLoginRatingCounter(loginCtr + 1);

                    // Downloads the picture only when a URL is given and no file with the name
                    // taken from the URL is stored yet. This call is not added to mCallList, so
                    // cancelAllTask does not stop it.
                    if (m.getImageUrl() != null && m.getImageUrl().length() > 0) {
                        String pictureName = SdkUtils.getFileNameFromUrl(mMember.getImageUrl());

                        if (!SdkUtils.isFileExist(mContext, pictureName)) {
                            NLog.d(KTag, "Download profile picture for GET url - " + m.getImageUrl());
                            MgSdkOkHttp3RequestFactory.getInstance(mContext).getImageRequestPckg(m.getImageUrl(),
                                    new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                                @Override
                                public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                                    OnComplete(KHttpTaskIndexDownloadProfilePicture, aStatusCode, aResponse);
                                }
                            });
                        }
                        else {
                            NLog.d(KTag, "Profile picture already exist");
                        }
                    }
                    else {
                        NLog.d(KTag, "Server does not provide profile picture");
                    }

                    // Player stats are requested after the login result is stored, and an SDK
                    // event is fired only when stats come back non-null.
                    GooglePlayGameServicesExecutor.getInstance(mContext).checkPlayerStats(new GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback() {
                        @Override
                        public void onResult(MgPlayerStats stats) {
                            if (stats != null) {
                                RaltatecAndroidSdk.getInstance((Activity) mContext).events()
                                        .onGooglePlayGamesLoggedIn(stats);
                            }
                        }
                    });

                    // Reported to the listener without waiting for the picture download or stats
                    // check, so the member's bitmap may be attached later.
                    mListener.onSuccess(TError.KErrNone, "", m);
                }
            }
            else if (authResponse.getError() == TError.KErrAccessDenied.Number()) {
                if (authResponse.getMessage() != null && !authResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrAccessDenied, authResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrAccessDenied, mContext.getString(SdkUtils.msgWrongUsernameOrPassword));
                }
            }
            else if (authResponse.getError() == TError.KErrUnknown.Number()) {
                if (authResponse.getMessage() != null && !authResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, authResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgErrorServer));
                }
            }
            else if (authResponse.getError() == TError.KErrLocked.Number()) {
                if (authResponse.getMessage() != null && !authResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrLocked, authResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrLocked, mContext.getString(SdkUtils.msgAccountSuspended));
                }
            }
            else if (authResponse.getErrorCode() == -101) {
                if (authResponse.getMessage() != null && !authResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrPermissionDenied, authResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrPermissionDenied, mContext.getString(SdkUtils.msgPasswordChanged));
                }
            }
            else if (authResponse.getErrorCode() == -102) {
                if (authResponse.getMessage() != null && !authResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, authResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgSignatureTimeout));
                }
            }
            else {
                if (authResponse.getMessage() != null && !authResponse.getMessage().isEmpty()) {
                    mListener.onFailed(TError.KErrUnknown, authResponse.getMessage());
                } else {
                    mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgUnknownProblem));
                }
            }
        }
    }

    /**
     * Handle request for Reset Password
     * @param aResponse*/
    private void handleResetPasswordRequest(byte[] aResponse) {

        ResetPasswordResponse resetPwResponse = MgSdkResponseParser.ToResponse(aResponse, ResetPasswordResponse.class);

        if (resetPwResponse == null) {
            NLog.d(KTag, "emailResetResponse==null");
            mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
        } else {
            NLog.d(KTag, "handleResetPasswordRequest::OnComplete - error: " + resetPwResponse.getError());
            NLog.d(KTag, "handleResetPasswordRequest::OnComplete - message: " + resetPwResponse.getMessage());
            NLog.d(KTag, "handleResetPasswordRequest::OnComplete - message: " + resetPwResponse.getUrl());

            // Success, access denied and everything else are the three outcomes. Access denied
            // leads to a secret question fetch, so the user can answer and retry doResetPassword.
            if (resetPwResponse.getError() == TError.KErrNone.Number()) {
                mListener.onResetSuccess(TError.KErrGeneral, mContext.getString(SdkUtils.lblSuccessfulResetPassword));
            }
            else if (resetPwResponse.getError() == TError.KErrAccessDenied.Number()) {
                getSecretQuestion();
            } else {
                NLog.d(KTag, "error unknown");
                mListener.onFailed(TError.KErrGeneral, resetPwResponse.getMessage());
            }
        }
    }

    /**
     * Handle request for Get Secret Question
     * @param aResponse*/
    private void handleGetSecretQuestion(byte[] aResponse) {
        // Questions are returned with the email kept from the reset call; any non-KErrNone reply
        // is reported as a server access failure.
        SecretQuestionResponse qstnResponse = MgSdkResponseParser.ToResponse(aResponse, SecretQuestionResponse.class);

        if (qstnResponse == null) {
            NLog.d(KTag, "regResponse==null");
            mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
        } else {
            NLog.d(KTag, "handleGetSecretQuestion::OnComplete - error: " + qstnResponse.getError());
            NLog.d(KTag, "handleGetSecretQuestion::OnComplete - message: " + qstnResponse.getMessage());

            if (qstnResponse.getError() == TError.KErrNone.Number()) {
                mListener.onGetSecretQuestion(TError.KErrNone, mEmail, qstnResponse.getQuestions());
            } else {
                mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.msgFailAccessServer));
            }
        }
    }

    /**
     * Needs mMember set by handleLoginRequest. The image is saved under the file name taken from
     * the member's URL, which is the name the login handler checks to skip repeat downloads.
     */
    private void handleDownloadProfilePictureRequest(byte[] aResponse) {
        NLog.d(KTag, "Profile Picture downloaded: ");

        Bitmap image = BitmapFactory.decodeByteArray(aResponse, 0, aResponse.length);
        String pictureName = SdkUtils.getFileNameFromUrl(mMember.getImageUrl());

        SdkUtils.saveImageToInternal(mContext, image, pictureName);

        mMember.setImageBitmap(image);
    }

    /**
     * Cancels every tracked call and empties the list, so callbacks for cancelled calls should not
     * reach OnComplete afterwards.
     */
    public void cancelAllTask() {
        for (Call call: mCallList) {
            call.cancel();
        }
        mCallList.clear();
    }

    /**
     * Stores the play-now token that doPlayNowLogin reads back; an empty stored token makes
     * doPlayNowLogin register a new guest instead of reusing one.
     */
    public void savePlayNowToken(String aToken, boolean aIsTemporaryGuest) {
        if (!SdkUtils.isPermissionGranted(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            NLog.d(KTag, "savePlayNowToken true");
            mPrefsManager.savePlayNowToken(aToken);
        }
        else {
            NLog.d(KTag, "savePlayNowToken with empty String");

            // Clear the stored play now token
            mPrefsManager.savePlayNowToken("");
        }

        // Guest flag is saved on both branches, whatever happened to the token.
        mPrefsManager.savePlayNowIsTemporaryGuest(aIsTemporaryGuest);
    }
}
