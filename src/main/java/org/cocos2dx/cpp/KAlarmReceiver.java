/*
 * Passes a fired reminder alarm on to KAlarmService by copying the guid, title, message and ticker
 * extras that KNotificationManager.addReminder put on the alarm intent into the service's start
 * intent.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, KAlarmService.class);
		String guid = intent.getExtras().getString("guid");
		String title = intent.getExtras().getString("title");
		String message = intent.getExtras().getString("message");
		String ticker = intent.getExtras().getString("ticker");
		serviceIntent.putExtra("guid", guid);
		serviceIntent.putExtra("title", title);
		serviceIntent.putExtra("message", message);
		serviceIntent.putExtra("ticker", ticker);
		// The notification is built by the service, not here.
		context.startService(serviceIntent);
	}
}
