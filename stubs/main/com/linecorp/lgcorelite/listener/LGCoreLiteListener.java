// Stand-in for the LINE Game SDK "lgcorelite" login listener (not served by any registry); plain, lets the project's code run.
package com.linecorp.lgcorelite.listener;

import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLoginState;

public interface LGCoreLiteListener {
    void onRetryLogin();

    void onLoginResult(LGLoginState aState, LGLoginData aData, LGErrorResponse aError);
}
