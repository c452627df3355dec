// Stand-in for the Cocos2d-x engine's Java class org.cocos2dx.lib.Cocos2dxGLSurfaceView (not served by any registry);
// plain, lets the project's code run. A GLSurfaceView without a renderer (no engine draws here).
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context aContext) {
		super(aContext);
	}
}
