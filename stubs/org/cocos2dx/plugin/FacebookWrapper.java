/*
 * Stand-in for the Facebook plug-in's FacebookWrapper (a sign-in and social service, not rebuilt
 * here): it takes the activity's start, results and saved state and does nothing with them.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookWrapper {

	public static void onCreate(Activity activity) {
	}

	// Spelled as AppActivity calls it.
	public static void onAcitivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void onSaveInstanceState(Bundle outState) {
	}
}
