// Stand-in for the LINE Game SDK "lgcorelite" factory (not served by any registry); plain, lets the project's code run.
package com.linecorp.lgcorelite;

import android.app.Activity;

import com.linecorp.lgcorelite.listener.LGCoreLiteListener;

public class LGCoreLiteAPIFactory {
    public static LGCoreLiteAPI createInstance(Activity aActivity, String aAppId, String aLogLevel, String aPhase,
                                               LGCoreLiteListener aListener) {
        return new LGCoreLiteAPI(aListener);
    }
}
