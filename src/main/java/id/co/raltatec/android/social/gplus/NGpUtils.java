package id.co.raltatec.android.social.gplus;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

/**
 * Google sign-in through Play services, ending in an OAuth access token for the platform. A
 * silent sign-in is tried first; when the user has to choose an account (or grant access) the
 * Google screen is started under request code 0, and the activity's result comes back through
 * AccountManager.onActivityResult, which calls reconnect() on RESULT_OK. State is static: only the
 * latest login has an observer.
 */
public class NGpUtils {
    private static final String KTag = "NGpUtils";

    /** AccountManager.onActivityResult treats request code 0 as the Google sign-in result. */
    private static final int KSignInRequestCode = 0;
    private static final String KTokenScope = "oauth2:profile email";

    private static Activity mActivity;
    private static IGpObserver mObserver;
    private static GoogleSignInAccount mAccount;

    /** True while a Google account is signed in through this class (from sign-in to logout). */
    public static boolean isLoggedIn() {
        return mAccount != null;
    }

    public static void login(Activity aActivity, IGpObserver aObserver) {
        mActivity = aActivity;
        mObserver = aObserver;

        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(aActivity);
        if (available != ConnectionResult.SUCCESS) {
            NLog.d(KTag, "Google Play services not available: " + available);
            aObserver.onAuthenticate(TError.KErrNotReady, null);
            return;
        }

        signIn(true);
    }

    /** Continues the pending login after the Google screen returned RESULT_OK. */
    public static void reconnect() {
        if (mActivity == null || mObserver == null) {
            NLog.d(KTag, "reconnect() without a pending login");
            return;
        }
        signIn(false);
    }

    public static void logout(Activity aActivity) {
        if (mAccount != null) {
            getClient(aActivity).signOut();
            mAccount = null;
        }
    }

    private static GoogleSignInClient getClient(Activity aActivity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(aActivity, options);
    }

    private static void signIn(final boolean aMayAskUser) {
        final GoogleSignInClient client = getClient(mActivity);

        client.silentSignIn().addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> aTask) {
                if (aTask.isSuccessful()) {
                    mAccount = aTask.getResult();
                    fetchToken(mAccount);
                } else if (aMayAskUser) {
                    NLog.d(KTag, "Silent sign-in failed, asking the user");
                    mActivity.startActivityForResult(client.getSignInIntent(), KSignInRequestCode);
                } else {
                    NLog.d(KTag, "Sign-in failed: " + aTask.getException());
                    mObserver.onAuthenticate(TError.KErrGeneral, null);
                }
            }
        });
    }

    /** GoogleAuthUtil blocks, so the token is fetched off the main thread and reported on it. */
    private static void fetchToken(final GoogleSignInAccount aAccount) {
        final Activity activity = mActivity;
        final IGpObserver observer = mObserver;
        final Handler main = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = GoogleAuthUtil.getToken(activity, aAccount.getAccount(), KTokenScope);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onAuthenticate(TError.KErrNone, token);
                        }
                    });
                } catch (final UserRecoverableAuthException e) {
                    // The user must grant access first; RESULT_OK brings us back through reconnect().
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivityForResult(e.getIntent(), KSignInRequestCode);
                        }
                    });
                } catch (Exception e) {
                    NLog.e(KTag, "getToken failed", e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onAuthenticate(TError.KErrGeneral, null);
                        }
                    });
                }
            }
        }).start();
    }
}
