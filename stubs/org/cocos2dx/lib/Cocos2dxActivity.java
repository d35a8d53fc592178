/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not in this repository):
 * only the start that the project's AppActivity builds on.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The game surface comes from the overridable onCreateView and is the content view.
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
