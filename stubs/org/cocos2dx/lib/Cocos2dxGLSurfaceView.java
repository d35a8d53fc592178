/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView. No renderer and no GL thread run
 * here, so queued events are run at once, one at a time and in order, as the GL thread would.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public synchronized void queueEvent(Runnable r) {
		r.run();
	}
}
