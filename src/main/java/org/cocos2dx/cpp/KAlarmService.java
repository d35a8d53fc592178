/*
 * Started by KAlarmReceiver, posts one notification built from the intent's ticker, title and
 * message extras on API level Honeycomb or later. Tapping it opens AppActivity. The same id 0 is
 * used every time, so a new reminder replaces one still shown, and onDestroy removes it when the
 * service is destroyed.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telvero.eggshellcat.R;

public class KAlarmService extends Service {
	
	 private NotificationManager mManager = null;
		
	 @Override
	 public IBinder onBind(Intent intent) {
	   // Returning null means the service can only be started, not bound.
	   return null;
	 }
	 
	 @Override
	 public void onCreate() {
	   super.onCreate(); 
	 }
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 int currentapiVersion = Build.VERSION.SDK_INT;
		 if ( currentapiVersion >= Build.VERSION_CODES.HONEYCOMB ){
			 mManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );	        
			 

			 if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				 Notification notification = null;
				 NotificationCompat.Builder builder = new NotificationCompat.Builder( this );
				 Intent notificationIntent = new Intent(getApplicationContext(), AppActivity.class);
				 notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				 | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				 // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
				 // notification.
				 PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(),0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				 builder
					.setContentIntent(pendingNotificationIntent) 
					.setSmallIcon(R.drawable.icon)   
					.setTicker(intent.getExtras().getString("ticker"))   // 상태바 메시지
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(intent.getExtras().getString("title"))  // 제목 
					.setContentText(intent.getExtras().getString("message")); 
	
				 notification = builder.build();
				 mManager.notify(0, notification);
			 }
		 
		 } 
		 // START_NOT_STICKY: if the process is killed the service is not restarted, so nothing is
		 // reposted until a new alarm starts it.
		 return START_NOT_STICKY; 
	 }
	 
	 
	 
	 @Override
	 public void onDestroy() {
		// mManager is still null if onStartCommand never ran.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mManager != null ){
		  mManager.cancel(0);
		} 
	    super.onDestroy();
	 }

}
