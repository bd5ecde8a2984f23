/*
 * Robolectric tests that call the game bridge's static entry points the way the game's scripts do,
 * on an activity built from the package's launch intent, and check what reaches the game or the
 * system. Messages to the game are read back from the log under the "Unity" tag. told() first
 * idles the main looper so queued sign-in answers run, then returns every logged UnitySendMessage
 * line in order, so each assertion lists the whole history so far, not just the newest message.
 * Started activities, results fed back through the shadow activity, broadcasts, alarms and
 * notifications are read from Robolectric shadows.
 */
package galnofen.unity.androidbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorrario.google.hkOrchard.R;
import com.unity3d.player.UnityPlayer;

import galnofen.unity.androidbridge.facebook.FacebookBridge;
import galnofen.unity.androidbridge.googleplus.GooglePlusBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The game bridge's jobs as the Unity scripts call them, on the activity the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
	/**
	 * The log lines written when the game's singleton is told whether the Google sign-in holds.
	 * Tests compare told() against ordered lists of these.
	 */
	private static final String LOGGED_IN = "UnitySendMessage (singleton) HKMonoDevelopSingleton.ResponseCheckGoogleLoggedIn(true)";
	private static final String LOGGED_OUT = "UnitySendMessage (singleton) HKMonoDevelopSingleton.ResponseCheckGoogleLoggedIn(false)";
	/**
	 * Each page is passed to startWebView and must come back unchanged as the URL the page's web
	 * view last loaded.
	 */
	private static final String TERMS = "http://games-company.example/content/terms-use-non-apple-platforms";
	private static final String PRIVACY = "http://games-company.example/mobile/PrivacyPolicy.php";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The activity is built from the intent the package manager resolves, so the manifest's
	 * launcher entry must point at PropellerUnityActivity. setup() runs the lifecycle through
	 * resume, so the bridge's static instance is set before any static call below.
	 */
	private PropellerUnityActivity launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(PropellerUnityActivity.class, launcher).setup().get();
	}

	/**
	 * With this account present the sign-in succeeds (LOGGED_IN). Without it the sign-in fails and
	 * the account chooser is started, as failedSignInOpensTheAccountChooserAndConnectsOnOk shows.
	 */
	private void addGoogleAccount() {
		shadowOf(AccountManager.get(context)).addAccount(new Account("player@example.com", "com.google"));
	}

	/** Runs what is posted to the main thread (the Google client answers there), then returns what the game was told. */
	private static List<String> told() {
		// Idling first lets callbacks posted to the main looper log their message before the log
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<String>();
		// The log keeps every item of the running test, so the list grows across calls. For
		// example, [IN] followed by [IN, OUT] means exactly one new OUT was added.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith("UnitySendMessage ")) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	private static Intent nextStarted(Activity activity) {
		// The shadow removes the intent it returns, so each call yields the next activity started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherStartsTheUnityPlayer() {
		// The Unity player must be the content's first child and hold focus. The activity must be
		// both the player's current activity and the bridge's static instance, which the static
		// calls in the other tests rely on.
		PropellerUnityActivity activity = launch();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertTrue(content.getChildAt(0).hasFocus());
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, PropellerUnityActivity.getInstance());
	}

	@Test
	public void signInAnswersTheGameAndLogoutSignsOut() {
		addGoogleAccount();
		launch();

		PropellerUnityActivity.signIntoGooglePlayStore();
		assertEquals(Arrays.asList(LOGGED_IN), told());
		PropellerUnityActivity.Logout();
		assertEquals(Arrays.asList(LOGGED_IN, LOGGED_OUT), told());

		// A sign-in after a logout connects again and adds one more LOGGED_IN.
		PropellerUnityActivity.signIntoGooglePlayStore();
		assertEquals(Arrays.asList(LOGGED_IN, LOGGED_OUT, LOGGED_IN), told());
		PropellerUnityActivity.CheckGoogleLoggedIn(); // drops the connection without a word
		// With no account left, the client's connect fails, so the sign-in adds LOGGED_OUT.
		shadowOf(AccountManager.get(context)).removeAllAccounts();
		PropellerUnityActivity.signIntoGooglePlayStore(); // so this one asks the client again, which now fails
		assertEquals(Arrays.asList(LOGGED_IN, LOGGED_OUT, LOGGED_IN, LOGGED_OUT), told());
	}

	@Test
	public void failedSignInOpensTheAccountChooserAndConnectsOnOk() {
		PropellerUnityActivity activity = launch();

		// With no account, the game hears LOGGED_OUT and the bridge starts the system account
		// chooser for a result.
		PropellerUnityActivity.signIntoGooglePlayStore();
		assertEquals(Arrays.asList(LOGGED_OUT), told());
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser must be started under request code 9001, which is the code its result is fed
		// back with below.
		assertEquals(9001, chooser.requestCode);
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());

		addGoogleAccount(); // the player picks an account there
		// RESULT_OK makes the bridge connect again. The account now exists, so LOGGED_IN follows
		// the earlier LOGGED_OUT.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(LOGGED_OUT, LOGGED_IN), told());
	}

	@Test
	public void cancelledSignInShowsTheGoogleError() {
		PropellerUnityActivity activity = launch();

		PropellerUnityActivity.signIntoGooglePlayStore();
		// Drains the failed sign-in's LOGGED_OUT before the cancel. It stays in the log, so it
		// heads the final list.
		told();
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled chooser adds no login message. Instead the game's confirm screen is told to
		// show the signin_other_error popup.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

		assertEquals(Arrays.asList(LOGGED_OUT, "UnitySendMessage ConfirmScreenGooglepopup.ShowGoogleError(signin_other_error)"), told());
	}

	@Test
	public void unlockedAchievementShowsOnTheAchievementsScreen() {
		addGoogleAccount();
		PropellerUnityActivity activity = launch();
		// Signing in first lets the unlock and the show run at once instead of waiting for a
		// connection.
		PropellerUnityActivity.signIntoGooglePlayStore();
		told();

		PropellerUnityActivity.unlockAchievement(3, "first_harvest");
		PropellerUnityActivity.onShowAchievementsRequested();

		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// The achievements screen is started for a result and carries the ids unlocked so far in
		// its unlocked extra.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
		assertEquals(Arrays.asList("first_harvest"), screen.intent.getStringArrayListExtra("unlocked"));

		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null); // back to the game
		// Leaving the screen by cancel must not sign the player out.
		assertFalse(told().contains(LOGGED_OUT));
		shadowOf(activity).receiveResult(screen.intent, 10001, null); // signed out there (RESULT_RECONNECT_REQUIRED)
		// A reconnect-required result must leave LOGGED_OUT as the newest message.
		List<String> messages = told();
		assertEquals(LOGGED_OUT, messages.get(messages.size() - 1));
	}

	@Test
	public void showAndUnlockWhileSignedOutAreDoneAfterSignIn() {
		addGoogleAccount();
		PropellerUnityActivity activity = launch();

		// The main looper has not been idled yet, so no sign-in has answered. Neither call can
		// run, and no screen is started.
		PropellerUnityActivity.unlockAchievement(5, "golden_apple");
		PropellerUnityActivity.onShowAchievementsRequested();
		assertNull(shadowOf(activity).getNextStartedActivityForResult()); // not connected yet

		assertEquals(LOGGED_IN, told().get(0)); // once connected, shows the screen, then unlocks
		// The first screen is shown before the held unlock runs, so its list cannot hold
		// golden_apple. It is consumed here with request code 5001, and only a second show carries
		// the unlock.
		assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		PropellerUnityActivity.onShowAchievementsRequested();
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Arrays.asList("golden_apple"), screen.intent.getStringArrayListExtra("unlocked"));
	}

	@Test
	public void webViewLoadsTheTermsOrThePrivacyPage() {
		PropellerUnityActivity activity = launch();

		// Each URL takes the same path. startWebView starts WebViewActivity with it, and building
		// that activity must load exactly that URL in webView1.
		for (String url : new String[] { TERMS, PRIVACY }) {
			PropellerUnityActivity.startWebView(url);
			Intent started = nextStarted(activity);
			assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
			WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
			assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
		}
	}

	@Test
	public void photoIsCopiedToTheGalleryAndAMissingOneIsSkipped() throws Exception {
		launch();
		// Copies must land in this folder under external storage. The source is a three-byte file
		// in the cache directory.
		File gallery = new File(Environment.getExternalStorageDirectory(), "HelloKitty");
		File photo = new File(context.getCacheDir(), "shot.png");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });

		FacebookBridge.SavePhotoToGallery(photo.getPath());
		File[] saved = gallery.listFiles();
		// Exactly one file must be saved, byte for byte equal to the source. A media scanner
		// broadcast must carry its Uri so the gallery lists it.
		assertEquals(1, saved.length);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved[0].toPath()));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
		assertEquals(Uri.fromFile(saved[0]), broadcasts.get(0).getData());

		// After the copy is deleted, saving a source that does not exist must create no file and
		// send no second broadcast, so the count stays at one.
		saved[0].delete();
		FacebookBridge.SavePhotoToGallery(new File(context.getCacheDir(), "gone.png").getPath());
		assertEquals(0, gallery.listFiles().length);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void systemLanguage() {
		// The fr-rFR qualifier sets the device locale, and only the language part, without the
		// region, must be returned.
		assertEquals("fr", FacebookBridge.GetSystemLanguage());
	}

	@Test
	public void scoreIsSharedOnGooglePlusWithItsDeepLink() {
		PropellerUnityActivity activity = launch();

		GooglePlusBridge.ShareGooglePlusScore("I scored 1200!", "/score/1200", "Orchard", "Beat me", "http://img.example/i.png");

		Intent share = nextStarted(activity);
		// The share is an ACTION_SEND aimed at the Google+ app package. It carries the text, the
		// deep link id and a metadata bundle whose description is the fourth argument.
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.google.android.apps.plus", share.getPackage());
		assertEquals("I scored 1200!", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("/score/1200", share.getStringExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_ID"));
		assertEquals("Beat me", share.getBundleExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA").getString("description"));
		// The share call must leave exactly one message for the game, LOGGED_IN.
		assertEquals(Arrays.asList(LOGGED_IN), told());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes the picture
	public void pictureIsSharedOnGooglePlus() throws Exception {
		PropellerUnityActivity activity = launch();
		File picture = new File(context.getCacheDir(), "garden.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		GooglePlusBridge.ShareGooglePlusPicture(picture.getPath());

		Intent share = nextStarted(activity);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals("com.google.android.apps.plus", share.getPackage());
		// The picture must be attached as a content Uri typed image/png, not as a file Uri.
		assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		assertEquals(Arrays.asList(LOGGED_IN), told());
	}

	@Test
	public void reminderAlarmPostsHeartsFullThatOpensTheGame() {
		launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		GooglePlusBridge.LocalNotification(0);
		// A delay of zero schedules no alarm.
		assertNull(alarms.peekNextScheduledAlarm());

		long now = System.currentTimeMillis();
		GooglePlusBridge.LocalNotification(90);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The argument is in seconds, so 90 gives an RTC_WAKEUP alarm 90000 ms after now. The 2000
		// ms tolerance covers the time the call takes.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 90000) < 2000);

		alarms.fireAlarm(alarm);
		// Firing the alarm and idling the looper runs its receiver. It must post a notification
		// with the ticker Hearts Full whose tap intent opens PropellerUnityActivity.
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Hearts Full", posted.tickerText);
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(PropellerUnityActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void cancelRemovesTheReminders() {
		launch();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Calling the receiver directly posts one reminder without any alarm. CancelNotification
		// must then leave none.
		new TimeScheduleNotification().onReceive(context, new Intent());
		assertEquals(1, shadowOf(notifications).size());

		GooglePlusBridge.CancelNotification();
		assertFalse(shadowOf(notifications).size() > 0);
	}
}
