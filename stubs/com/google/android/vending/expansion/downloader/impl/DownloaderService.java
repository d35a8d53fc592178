/*
 * Stand-in for the APK-expansion downloader library's DownloaderService. A real download needs the
 * file's URL from the Play licensing server, which is not here: its stand-in refuses every check,
 * so each client that connects is told the app is unlicensed. The public key and salt a subclass
 * gives are neither decoded nor used.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				Messenger client = msg.replyTo;
				notifyState(client, IDownloaderClient.STATE_FETCHING_URL);
				if (!isLicensed()) {
					notifyState(client, IDownloaderClient.STATE_FAILED_UNLICENSED);
				}
			}
		}
	});

	// Stand-in for the licensing server's answer: always refused.
	private boolean isLicensed() {
		return false;
	}

	private void notifyState(Messenger client, int state) {
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}
}
