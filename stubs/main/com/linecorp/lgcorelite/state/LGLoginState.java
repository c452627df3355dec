// Stand-in for the LINE Game SDK "lgcorelite" login states (not served by any registry); plain, lets the project's code run.
package com.linecorp.lgcorelite.state;

public enum LGLoginState {
    CANCEL(1), FAIL(2);

    private final int mCode;

    LGLoginState(int aCode) {
        mCode = aCode;
    }

    public int getCode() {
        return mCode;
    }
}
