// Stand-in for the LINE Game SDK "lgcorelite" status codes (not served by any registry); plain, lets the project's code run.
package com.linecorp.lgcorelite.enums;

public enum LGCoreLiteError {
    NONE(0), NOT_LOGGED_IN(1);

    private final int mCode;

    LGCoreLiteError(int aCode) {
        mCode = aCode;
    }

    public int getCode() {
        return mCode;
    }
}
