/*
 * Checks for a client update with one request and reports the result to the listener.
 * checkForUpdateL posts the check through the request factory. The callback validates and parses
 * the reply, then calls onUpdateChecked once, passing the update and force flags and the URL only
 * on success.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.ClientUpdateCheckResponse;

/**
 * Asks the platform whether a newer client than this app's version code exists (POST /game/client/update).
 */
public class UpdateManager {
    private static final String KTag = "MGSDK.UpdateManager";

    private final Activity mActivity;
    private final UpdateManagerListener mListener;

    public UpdateManager(Activity aActivity, UpdateManagerListener aListener) {
        mActivity = aActivity;
        mListener = aListener;
    }

    /**
     * Every failure path reports KErrGeneral with both flags false and a null URL, so a failed
     * check never looks like an available or forced update. The server's own error number is not
     * passed on.
     */
    public void checkForUpdateL() {
        NLog.d(KTag, "checkForUpdateL() called");
        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postClientUpdateCheckRequestPckg(new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                // A non-null string is used as the failure text, and the body is left unparsed.
                String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
                if (err != null) {
                    mListener.onUpdateChecked(TError.KErrGeneral, err, false, false, null);
                    return;
                }

                ClientUpdateCheckResponse response = MgSdkResponseParser.ToResponse(aResponse, ClientUpdateCheckResponse.class);
                if (response == null) {
                    mListener.onUpdateChecked(TError.KErrGeneral, mActivity.getString(SdkUtils.lblCantReadMessage), false, false, null);
                } else if (response.getError() != TError.KErrNone.Number()) {
                    NLog.d(KTag, "checkForUpdateL - error: " + response.getError() + ", message: " + response.getMessage());
                    mListener.onUpdateChecked(TError.KErrGeneral, response.getMessage(), false, false, null);
                } else {
                    NLog.d(KTag, "checkForUpdateL - update: " + response.isUpdateAvailable() + ", force: " + response.isForceUpdate());
                    mListener.onUpdateChecked(TError.KErrNone, response.getMessage(), response.isUpdateAvailable(),
                            response.isForceUpdate(), response.getUrl());
                }
            }
        });
    }
}
