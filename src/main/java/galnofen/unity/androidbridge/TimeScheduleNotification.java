/*
 * Posts a "Hearts Full" notification each time this receiver gets a broadcast; tapping it opens
 * PropellerUnityActivity and dismisses the notification. Every post uses the fixed
 * NOTIFICATION_ID, so a new one replaces any that is still shown.
 */
package galnofen.unity.androidbridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrario.google.hkOrchard.R;

public class TimeScheduleNotification  extends BroadcastReceiver {
 
	static final String GROUP_KEY_EMAILS = "group_key_emails";
	private static final int NOTIFICATION_ID = 0;
 
	@Override
	public void onReceive(Context context, Intent intent) {

		//create a notification
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.notification;
		CharSequence tickerText = "Hearts Full";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Intent notificationIntent = new Intent(context, PropellerUnityActivity.class);
		// Clear-top with single-top reuses a running PropellerUnityActivity instead of stacking a
		// new one on top of it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Random request code so each notification gets its own PendingIntent
		int requestCode=(int) ((Math.random() * 10000) + 1);
		
		// The request code lies between 1 and 10000: Math.random() gives [0, 1), times 10000 plus
		// 1 gives [1, 10001), and the cast truncates. One-shot lets this intent fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(context, "HelloKittyOrchard", "Hearts Full", contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(NOTIFICATION_ID, notification);

	}
	
	
}
