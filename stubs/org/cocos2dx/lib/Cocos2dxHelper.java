/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the engine's entry that takes the path of
 * the main expansion file, kept here as it was given.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public static String mainXApkPath = null;

	public static void nativeSetMainXApkPath(String path) {
		mainXApkPath = path;
	}
}
