package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.TimeZone;

public class KNotificationManager {
	static public void addReminder(final String guid, final String title, final String message, final String ticker, final int year, final int month, final int day, final int hour, final int minute, final int second) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// Callers pass months 1–12, but Calendar months start at 0, so 12 becomes 11 (December).
		// Milliseconds keep the value from the current time.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		// AM_PM is kept in step with HOUR_OF_DAY, which is set last: the field set last decides the
		// hour, and AM_PM alone would pair with the current time's 12-hour HOUR.
		if ( hour >= 12) {
			calendar.set(Calendar.AM_PM, Calendar.PM);
		} else {
			calendar.set(Calendar.AM_PM, Calendar.AM);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
				
		Intent myIntent = new Intent(AppActivity.instance_, KAlarmReceiver.class);
		myIntent.setData(Uri.parse("custom://" + guid));
		myIntent.setAction(guid);
		myIntent.putExtra("guid", guid);		
		myIntent.putExtra("title", title);
		myIntent.putExtra("message", message);
		myIntent.putExtra("ticker", ticker);
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent for the same guid, so the alarm
		// carries the new extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(AppActivity.instance_, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) AppActivity.instance_.getSystemService(android.content.Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at that wall-clock time in milliseconds and wakes the device.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
	
	
	static public void removeReminder(String guid) {
		Intent myIntent = new Intent(AppActivity.instance_, KAlarmReceiver.class);
		myIntent.setData(Uri.parse("custom://" + guid));
		myIntent.setAction(guid);
		// Extras play no part in PendingIntent matching, so rebuilding only the action and data
		// finds the scheduled one; FLAG_NO_CREATE returns null when none exists.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(AppActivity.instance_, 0, myIntent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) AppActivity.instance_.getSystemService(android.content.Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
	
}
