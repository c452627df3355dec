// Stand-in for the LINE Login SDK 4.x access token (not served by any registry); plain, lets the project's code run.
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String mAccessToken;

    public LineAccessToken(String aAccessToken) {
        mAccessToken = aAccessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
