/*
 * Stand-in for the APK-expansion downloader library's client interface (the library is served by
 * no registry): the download states that AppActivity switches on, each distinct, and the calls a
 * client gets from the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
	int STATE_CONNECTING = 1;
	int STATE_FETCHING_URL = 2;
	int STATE_DOWNLOADING = 3;
	int STATE_COMPLETED = 4;
	int STATE_PAUSED_NETWORK_UNAVAILABLE = 5;
	int STATE_PAUSED_BY_REQUEST = 6;
	int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 7;
	int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 8;
	int STATE_PAUSED_ROAMING = 9;
	int STATE_PAUSED_SDCARD_UNAVAILABLE = 10;
	int STATE_FAILED_UNLICENSED = 11;
	int STATE_FAILED_FETCHING_URL = 12;
	int STATE_FAILED_SDCARD_FULL = 13;
	int STATE_FAILED_CANCELED = 14;
	int STATE_FAILED = 15;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
