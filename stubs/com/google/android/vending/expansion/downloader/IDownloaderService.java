/*
 * Stand-in for the APK-expansion downloader library's service interface, as a client sees it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

	// Hands the client's Messenger to the service, which then reports states and progress to it.
	void onClientUpdated(Messenger clientMessenger);
}
