/*
 * Stand-in for the cocos2d-x plug-in framework's PluginWrapper: no plug-ins are loaded here, so
 * none takes an activity result.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

public class PluginWrapper {

	public static void init(Activity context) {
	}

	public static void setGLSurfaceView(GLSurfaceView value) {
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
