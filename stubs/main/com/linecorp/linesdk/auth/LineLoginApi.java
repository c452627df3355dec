// Stand-in for the LINE Login SDK's LineLoginApi (not served by any registry); plain, lets the project's code run.
// No LINE app or server is reached: the login intent names the LINE login screen, and whoever answers it (a test, or
// the start driving the result) puts the outcome into the result intent under the extras below.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.auth.channel_id";
    /** Result extra: a LineApiResponseCode name. */
    public static final String EXTRA_RESPONSE_CODE = "com.linecorp.linesdk.auth.response_code";
    /** Result extra: the LINE access token (SUCCESS). */
    public static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.auth.access_token";
    /** Result extra: an error text (failures). */
    public static final String EXTRA_ERROR_MESSAGE = "com.linecorp.linesdk.auth.error_message";

    public static Intent getLoginIntent(Context aContext, String aChannelId) {
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, aChannelId);
    }

    /** No result intent (the screen was left) counts as a cancel. */
    public static LineLoginResult getLoginResultFromIntent(Intent aData) {
        if (aData == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, new LineApiError("login cancelled"));
        }
        String code = aData.getStringExtra(EXTRA_RESPONSE_CODE);
        if (code == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, new LineApiError("no response code"));
        }
        LineApiResponseCode responseCode = LineApiResponseCode.valueOf(code);
        if (responseCode == LineApiResponseCode.SUCCESS) {
            LineCredential credential = new LineCredential(new LineAccessToken(aData.getStringExtra(EXTRA_ACCESS_TOKEN)));
            return new LineLoginResult(responseCode, credential, LineApiError.DEFAULT);
        }
        return new LineLoginResult(responseCode, null, new LineApiError(aData.getStringExtra(EXTRA_ERROR_MESSAGE)));
    }
}
