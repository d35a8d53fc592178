/*
 * Stand-in for the APK-expansion downloader library's Helpers: the names and place of expansion
 * files on shared storage, and the text of each download state.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

	// Play's naming: main.<version>.<package>.obb, or patch.<version>.<package>.obb.
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	// The app's expansion folder: <external storage>/Android/obb/<package>/.
	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
	}

	// True only when the file is there with exactly that size.
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File fileForNewFile = new File(generateSaveFileName(c, fileName));
		if (fileForNewFile.exists()) {
			if (fileForNewFile.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				fileForNewFile.delete();
			}
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
			case IDownloaderClient.STATE_CONNECTING:
				return R.string.state_connecting;
			case IDownloaderClient.STATE_FETCHING_URL:
				return R.string.state_fetching_url;
			case IDownloaderClient.STATE_DOWNLOADING:
				return R.string.state_downloading;
			case IDownloaderClient.STATE_COMPLETED:
				return R.string.state_completed;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
				return R.string.state_paused_network_unavailable;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				return R.string.state_paused_by_request;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				return R.string.state_paused_wifi_disabled;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				return R.string.state_paused_wifi_unavailable;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				return R.string.state_paused_roaming;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				return R.string.state_paused_sdcard_unavailable;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				return R.string.state_failed_unlicensed;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				return R.string.state_failed_fetching_url;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				return R.string.state_failed_sdcard_full;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				return R.string.state_failed_cancelled;
			case IDownloaderClient.STATE_FAILED:
				return R.string.state_failed;
			default:
				return R.string.state_unknown;
		}
	}
}
