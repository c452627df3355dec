// Stand-in for the Cocos2d-x engine's Java class org.cocos2dx.lib.Cocos2dxActivity (not served by any registry);
// plain, lets the project's code run. No GL thread and no native engine here: "GL thread" work runs on the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
	private final Handler mGLHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	/** The engine would queue this on its GL thread; here it is posted to the main looper. */
	public void runOnGLThread(Runnable aRunnable) {
		mGLHandler.post(aRunnable);
	}
}
