package org.cocos2dx.cpp;

/**
 * UI texts by key: each key is the name of a string resource.
 */
public class KGlobalValueManager {
	public static String getStringValue(String key) {
		int resId = AppActivity.instance_.getResources().getIdentifier(key, "string", AppActivity.instance_.getPackageName());
		return AppActivity.instance_.getString(resId);
	}
}
