/*
 * Follows one reminder from start to finish. addReminder schedules an alarm for a local date and
 * time, the alarm's saved intent goes to KAlarmReceiver, which starts KAlarmService, and the
 * service posts the notification. removeReminder with the same id then leaves no alarm scheduled.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.telvero.eggshellcat.R;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class KNotificationManagerTest extends AppTestBase {

	@Test
	public void remindsAtTheGivenLocalTime() {
		// Month 3 arrives as Calendar.MARCH, so the month argument counts from 1 while Calendar
		// counts from 0.
		KNotificationManager.addReminder("egg-1", "Eggs", "Your eggs hatched", "Hatched!", 2030, 3, 14, 15, 9, 26);

		AlarmManager alarms = activity.getSystemService(AlarmManager.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Calendar expected = Calendar.getInstance();
		expected.set(2030, Calendar.MARCH, 14, 15, 9, 26);
		// Compared in whole seconds, because the expected Calendar keeps the current milliseconds
		// from getInstance.
		assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

		new KAlarmReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
		Intent start = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(KAlarmService.class.getName(), start.getComponent().getClassName());
		// The service is created and started by hand with the intent the receiver started.
		Robolectric.buildService(KAlarmService.class, start).create().startCommand(0, 1);

		// The notification is looked up under id 0, and its small icon must be the app's icon
		// drawable.
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Eggs", shadowOf(notification).getContentTitle());
		assertEquals("Your eggs hatched", shadowOf(notification).getContentText());
		assertEquals("Hatched!", notification.tickerText);
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

		KNotificationManager.removeReminder("egg-1");
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
