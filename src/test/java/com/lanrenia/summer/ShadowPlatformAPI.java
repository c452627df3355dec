package com.lanrenia.summer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow: records what PlatformAPI's native engine callbacks would hand to Lua (use with @Config(shadows = ...)). */
@Implements(PlatformAPI.class)
public class ShadowPlatformAPI {
    /** "callback <value>" and "event <name> <value>", in order. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void sdkCallbackFunction(String aValue) {
        CALLS.add("callback " + aValue);
    }

    @Implementation
    protected static void sdkCallbackEventFunction(String aEventName, String aValue) {
        CALLS.add("event " + aEventName + " " + aValue);
    }
}
