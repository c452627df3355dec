package id.co.raltatec.android.sdk.ui.listener;

/**
 * Answer of RaltatecAndroidSdk.isAuthenticationValid: whether the stored session can still be used.
 */
public interface AuthValidationListener {
    void onComplete(boolean isValid);
}
