/*
 * When the downloader's alarm fires, asks DownloaderClientMarshaller to start ExpDownloaderService
 * if a download is still needed; a package name that cannot be found is only printed.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ExpAlarmReceiver extends BroadcastReceiver {
    
	@Override
    public void onReceive(Context context, Intent intent) {
        try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
}
