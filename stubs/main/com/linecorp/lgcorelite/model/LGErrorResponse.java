// Stand-in for the LINE Game SDK "lgcorelite" error object (not served by any registry); plain, lets the project's code run.
package com.linecorp.lgcorelite.model;

public class LGErrorResponse {
    private final int mCode;
    private final String mMsg;

    public LGErrorResponse(int aCode, String aMsg) {
        mCode = aCode;
        mMsg = aMsg;
    }

    public int code() {
        return mCode;
    }

    public String msg() {
        return mMsg;
    }
}
