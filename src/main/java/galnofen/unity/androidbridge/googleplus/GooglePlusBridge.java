/*
 * Exposes static methods, called from Unity, that open share screens for text with a deep link or
 * for an image file, schedule a delayed broadcast through the alarm service, and clear
 * notifications. Each method uses the Unity player's current activity, so that activity must exist
 * when it is called. The share methods send a message back to a Unity object once the share screen
 * has started.
 */
package galnofen.unity.androidbridge.googleplus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.util.Log;

import com.google.android.gms.plus.PlusShare;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import galnofen.unity.androidbridge.TimeScheduleNotification;

public class GooglePlusBridge 
{
	public static void ShareGooglePlusScore(String bodyText, String linkToOpen, String deepLinkTitle, String deepLinkDescription, String iconImageUrl)
	{
		System.out.print("ShareGooglePlus Score");
		
		//To create the content of the post you will usually use the PlusShare.Builder class
		Intent shareIntent = new PlusShare.Builder(UnityPlayer.currentActivity)
	    .setText(bodyText)
	    .setType("text/plain")
	    .setContentDeepLinkId(linkToOpen, deepLinkTitle, deepLinkDescription, Uri.parse(iconImageUrl))
	    .getIntent();

		UnityPlayer.currentActivity.startActivity(shareIntent);
		
		// This is sent as soon as startActivity returns, so it does not depend on whether the user
		// finishes the post.
		UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "true");
	}
	
	public static void ShareGooglePlusPicture(String picToSharePath)
	{
		File imgFile = new  File(picToSharePath);
		
		try 
		{
			// Copies the image into the shared media store and returns its content URI string. A
			// missing file throws FileNotFoundException, which is only logged, so no message
			// reaches Unity.
			String uri = MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), imgFile.getAbsolutePath(), null, null);
			
			Intent shareIntent = ShareCompat.IntentBuilder.from(UnityPlayer.currentActivity)
			    .setText("Check out my Garden !!")
			    .setType("image/png")
			    .setStream(Uri.parse(uri))
			    .getIntent()
			    .setPackage("com.google.android.apps.plus");
			
			UnityPlayer.currentActivity.startActivity(shareIntent);
			
			UnityPlayer.UnitySendMessage("(singleton) HKMonoDevelopSingleton", "ResponseCheckGoogleLoggedIn", "true");
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
			
	public static void LocalNotification(float ticks)
	{		
		// Rounds to whole seconds. For example, 90.6 becomes an alarm 91 seconds from now.
		int tick = Math.round(ticks);
		 
		 Log.i("Unity", "alarm time: " + Float.toString(ticks));
		 
		 Activity act = UnityPlayer.currentActivity;
		 
		 // Tests the unrounded value, so 0.3 still sets an alarm for the current second, while
		 // exactly zero sets none.
		 if(ticks != 0)
		 {
			 Calendar cal = Calendar.getInstance();
			 cal.add(Calendar.SECOND, tick);
			 
			 long alarmTime = cal.getTimeInMillis();
			 
	         AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
	         
	         Intent intent = new Intent(act, TimeScheduleNotification.class);
	         intent.putExtra("name", "Hello Kitty");
	         intent.putExtra("title", "Hello Kitty Orchard");
	         intent.putExtra("label", "Hearts Full");
	                          
	         //Set alarm for particular time.
	         
	         PendingIntent pendingIntent = PendingIntent.getBroadcast(act, 0, intent, 0);
	         
	         // The intent and request code are the same on every call, so a new call replaces the
	         // earlier pending alarm instead of adding another.
	         alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		 }
	}
	
	public static void CancelNotification()
	{
		Log.i("Unity", "Cancel All Notification......>>>");
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes only this app's notifications already shown; an alarm set by LocalNotification
		// stays scheduled.
		notificationManager.cancelAll();
	}
}
