package galnofen.unity.androidbridge.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorrario.google.hkOrchard.R;

import galnofen.unity.androidbridge.PropellerUnityActivity;
import galnofen.unity.androidbridge.WebViewActivity;
import galnofen.unity.androidbridge.facebook.FacebookBridge;
import galnofen.unity.androidbridge.googleplus.GooglePlusBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game the way its host does and plays the Unity engine's part: the launcher intent brings up the
 * game's activity, then the game's scripts call the bridge. Prints what the game was told and what the app started.
 * Run: mvn test -Dtest=OrchardExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class OrchardExample {
	private final Application app = RuntimeEnvironment.getApplication();
	private int toldSoFar;

	@Test
	public void playTheEngine() throws Exception {
		// The device: one Google account
		shadowOf(AccountManager.get(app)).addAccount(new Account("kitty.player@example.com", "com.google"));

		section("Start: the launcher intent");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher intent: " + launcher);
		PropellerUnityActivity activity = Robolectric.buildActivity(PropellerUnityActivity.class, launcher).setup().get();
		ShadowActivity started = shadowOf(activity);
		System.out.println("showing: " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		section("Google Play Games: sign in, unlock an achievement, show the achievements");
		PropellerUnityActivity.signIntoGooglePlayStore();
		printTold(); // the engine's frame loop lets the sign-in answer arrive
		PropellerUnityActivity.unlockAchievement(1, "first_harvest");
		PropellerUnityActivity.onShowAchievementsRequested();
		printTold();
		ShadowActivity.IntentForResult screen = started.getNextStartedActivityForResult();
		System.out.println("started for result " + screen.requestCode + ": " + screen.intent
				+ " unlocked=" + screen.intent.getStringArrayListExtra("unlocked"));

		section("Terms page");
		PropellerUnityActivity.startWebView("http://games-company.example/content/terms-use-non-apple-platforms");
		Intent page = started.getNextStartedActivity();
		WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		System.out.println("started: " + page);
		System.out.println("page loaded: " + shadowOf((WebView) webView.findViewById(R.id.webView1)).getLastLoadedUrl());

		section("Save a photo to the gallery");
		File photo = new File(app.getCacheDir(), "screenshot.png");
		Files.write(photo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		FacebookBridge.SavePhotoToGallery(photo.getPath());
		File gallery = new File(Environment.getExternalStorageDirectory(), "HelloKitty");
		System.out.println("gallery " + gallery + ": " + Arrays.toString(gallery.list()));
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getData());
		}

		section("Hearts Full reminder in 30 minutes");
		GooglePlusBridge.LocalNotification(1800f);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Intent fires = shadowOf(alarm.operation).getSavedIntent();
		System.out.println("alarm at " + new Date(alarm.getTriggerAtMs()) + " -> " + fires.getComponent().getShortClassName()
				+ " " + fires.getExtras());
		alarms.fireAlarm(alarm); // half an hour later
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification posted : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + posted.tickerText + ", opens "
					+ shadowOf(posted.contentIntent).getSavedIntent().getComponent().getShortClassName());
		}
	}

	private static void section(String title) {
		System.out.println();
		System.out.println("== " + title);
	}

	/** What the bridge told the game since the last call (UnitySendMessage, logged by the Unity stand-in). */
	private void printTold() {
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		for (ShadowLog.LogItem item : logs.subList(toldSoFar, logs.size())) {
			if (item.msg.startsWith("UnitySendMessage ")) {
				System.out.println("game told: " + item.msg.substring("UnitySendMessage ".length()));
			}
		}
		toldSoFar = logs.size();
	}
}
