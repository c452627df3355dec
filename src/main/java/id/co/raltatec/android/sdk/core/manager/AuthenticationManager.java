/*
 * Logs the user back in with the token kept in SharedPreferencesManager, without showing a screen.
 * authenticateForLogin reads the token and posts it through the request factory. The callback
 * turns the reply into one onAuthenticated call. Each failed check returns early with a TError, a
 * text and a null member. Only the last path stores the member, raises the login rating counter
 * and fires the SDK's login event before it reports KErrNone.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;

/**
 * Silent login: authenticates the stored platform token (POST /member) without showing a screen.
 */
public class AuthenticationManager {
    private static final String KTag = "MGSDK.AuthenticationManager";

    private final Activity mActivity;
    private final AuthenticationManagerListener mListener;

    public AuthenticationManager(Activity aActivity, AuthenticationManagerListener aListener) {
        mActivity = aActivity;
        mListener = aListener;
    }

    /**
     * Without a stored token the listener gets KErrNotFound and nothing is sent. A server refusal comes back with the
     * TError of the server's error number (KErrGeneral when it has none). On success the member is stored again with
     * the stored login source, and the login is counted as AccountManager counts logins.
     */
    public void authenticateForLogin() {
        // The same preferences instance is kept for the callback, which reads the login source and
        // writes the member through it.
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mActivity);
        String token = prefs.loadMgToken();

        if (token.isEmpty()) {
            NLog.d(KTag, "authenticateForLogin: no stored token");
            mListener.onAuthenticated(TError.KErrNotFound, mActivity.getString(SdkUtils.msgInvalidToken), null);
            return;
        }

        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postMgTokenAuthenticationRequestPckg(token,
                new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                // A non-null string here is taken as the failure text, and the body is then not
                // parsed.
                String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
                if (err != null) {
                    mListener.onAuthenticated(TError.KErrGeneral, err, null);
                    return;
                }

                AuthenticationResponse response = MgSdkResponseParser.ToResponse(aResponse, AuthenticationResponse.class);
                if (response == null) {
                    mListener.onAuthenticated(TError.KErrGeneral, mActivity.getString(SdkUtils.lblCantReadMessage), null);
                    return;
                }

                NLog.d(KTag, "authenticateForLogin - error: " + response.getError() + ", message: " + response.getMessage()
                        + ", additional_error_code: " + response.getErrorCode());

                // The loop does not break, so it keeps the last TError whose Number() equals the
                // server's number. A number that no TError carries leaves KErrGeneral.
                if (response.getError() != TError.KErrNone.Number()) {
                    TError error = TError.KErrGeneral;
                    for (TError e : TError.values()) {
                        if (e.Number() == response.getError()) {
                            error = e;
                        }
                    }
                    String message = response.getMessage();
                    // An empty or missing server message is replaced by the generic server-access
                    // text, so the listener has something to show on a refusal.
                    if (message == null || message.isEmpty()) {
                        message = mActivity.getString(SdkUtils.msgFailAccessServer);
                    }
                    mListener.onAuthenticated(error, message, null);
                    return;
                }

                // A success reply without a member is reported as a failure to save the login, so
                // this path never gives KErrNone with a null member.
                SMember member = response.getMember();
                if (member == null) {
                    mListener.onAuthenticated(TError.KErrGeneral, mActivity.getString(SdkUtils.lblCantSaveLoginStatus2), null);
                    return;
                }

                // Same guest rule as AccountManager: a guest's e-mail is "<username>@<username>.com".
                member.setIsTemporaryGuest(String.format("%s@%s.com", member.getUsername(), member.getUsername())
                        .equalsIgnoreCase(member.getEmail()));
                // The login source comes from storage, not from the reply. It is set on the member
                // before saveMember, so saving the member keeps the stored source instead of
                // blanking it.
                String loginSource = prefs.loadLoginSource();
                member.setLoginSource(loginSource);
                prefs.saveMember(member);
                // The counter reads 0 when unset, so the first counted login stores 1.
                prefs.saveLoginRatingCounter(prefs.loadLoginRatingCounter() + 1);

                // The SDK's login event is raised before the listener hears of the success.
                RaltatecAndroidSdk.getEvents().onLogin(loginSource);
                mListener.onAuthenticated(TError.KErrNone, response.getMessage(), member);
            }
        });
    }
}
