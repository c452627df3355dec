// Stand-in for the LINE Game SDK "lgcorelite" login data (not served by any registry); plain, lets the project's code run.
package com.linecorp.lgcorelite.model;

public class LGLoginData {
    private final String mAccessToken;

    public LGLoginData(String aAccessToken) {
        mAccessToken = aAccessToken;
    }

    public String accessToken() {
        return mAccessToken;
    }
}
