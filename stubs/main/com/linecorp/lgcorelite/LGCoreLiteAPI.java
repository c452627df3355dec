// Stand-in for the LINE Game SDK "lgcorelite" API object (not served by any registry); plain, lets the project's code
// run. No LINE app is present: init succeeds, a login reports failure, and the session is never valid.
package com.linecorp.lgcorelite;

import android.app.Activity;

import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.state.LGInitState;
import com.linecorp.lgcorelite.state.LGLoginState;

public class LGCoreLiteAPI {
    private static final String KNoLine = "LINE is not available on this device";

    private final LGCoreLiteListener mListener;

    LGCoreLiteAPI(LGCoreLiteListener aListener) {
        mListener = aListener;
    }

    public LGInitState init() {
        return LGInitState.SUCCESS;
    }

    public void login(Activity aActivity) {
        mListener.onLoginResult(LGLoginState.FAIL, null,
                new LGErrorResponse(LGCoreLiteError.NOT_LOGGED_IN.getCode(), KNoLine));
    }

    public void isAuthValid(LGCoreLiteSocialGraphListener aListener) {
        aListener.onIsAuthValidAsyncComplete(LGCoreLiteError.NOT_LOGGED_IN.getCode(), KNoLine, false);
    }
}
