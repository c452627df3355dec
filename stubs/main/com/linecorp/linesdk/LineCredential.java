// Stand-in for the LINE Login SDK's credential (not served by any registry); plain, lets the project's code run.
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken mAccessToken;

    public LineCredential(LineAccessToken aAccessToken) {
        mAccessToken = aAccessToken;
    }

    public LineAccessToken getAccessToken() {
        return mAccessToken;
    }
}
