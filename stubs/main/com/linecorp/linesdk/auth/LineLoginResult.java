// Stand-in for the LINE Login SDK's LineLoginResult (not served by any registry); plain, lets the project's code run.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public class LineLoginResult {
    private final LineApiResponseCode mResponseCode;
    private final LineCredential mLineCredential;
    private final LineApiError mErrorData;

    LineLoginResult(LineApiResponseCode aResponseCode, LineCredential aLineCredential, LineApiError aErrorData) {
        mResponseCode = aResponseCode;
        mLineCredential = aLineCredential;
        mErrorData = aErrorData;
    }

    public LineApiResponseCode getResponseCode() {
        return mResponseCode;
    }

    /** Null unless the login succeeded. */
    public LineCredential getLineCredential() {
        return mLineCredential;
    }

    /** Never null; LineApiError.DEFAULT on success. */
    public LineApiError getErrorData() {
        return mErrorData;
    }
}
