// Stand-in for the Cocos2d-x engine's Java class org.cocos2dx.lib.Cocos2dxLuaJavaBridge (not served by any registry);
// plain, lets the project's code run. There is no Lua here: every call that would reach Lua is recorded in CALLS
// and printed as "[lua] ..." so a run and tests can show it.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
	/** What reached Lua, in order, e.g. "call 7 {\"state\":\"success\"}" and "release 7". */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String aLine) {
		CALLS.add(aLine);
		System.out.println("[lua] " + aLine);
	}

	public static int callLuaFunctionWithString(int aLuaFunctionId, String aValue) {
		record("call " + aLuaFunctionId + " " + aValue);
		return 0;
	}

	public static int releaseLuaFunction(int aLuaFunctionId) {
		record("release " + aLuaFunctionId);
		return 0;
	}
}
