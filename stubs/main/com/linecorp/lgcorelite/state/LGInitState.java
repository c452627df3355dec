// Stand-in for the LINE Game SDK "lgcorelite" init states (not served by any registry); plain, lets the project's code run.
package com.linecorp.lgcorelite.state;

public enum LGInitState {
    SUCCESS
}
