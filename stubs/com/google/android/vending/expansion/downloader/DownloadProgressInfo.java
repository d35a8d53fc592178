/*
 * Stand-in for the APK-expansion downloader library's progress report: bytes done of all bytes.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
}
