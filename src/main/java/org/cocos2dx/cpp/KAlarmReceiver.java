package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards a reminder alarm to KAlarmService with its four extras.
 */
public class KAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service1 = new Intent(context, KAlarmService.class);
		// Assumes the intent has extras; a broadcast without them fails here.
		String guid = intent.getExtras().getString("guid");
		String title = intent.getExtras().getString("title");
		String message = intent.getExtras().getString("message");
		String ticker = intent.getExtras().getString("ticker");
		service1.putExtra("guid", guid);
		service1.putExtra("title", title);
		service1.putExtra("message", message);
		service1.putExtra("ticker", ticker);
		context.startService(service1);
	}
}
