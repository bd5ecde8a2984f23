/*
 * Drives the game through one Robolectric test, stage by stage: it builds the launcher activity,
 * calls the bridge's static entry points as the engine's scripts would, then reads back from
 * Robolectric shadows what each call started, broadcast, scheduled or posted. The Propeller SDK
 * stages talk to a local WelnofenBackend server, and idleUntil pumps the main looper until stored
 * preferences or received broadcasts show each asynchronous answer. Every stage shares one
 * activity and its ShadowActivity, so each getNext… call takes the intent that the preceding
 * bridge call queued; reordering stages changes which intent each read returns.
 */
package galnofen.unity.androidbridge.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorrario.google.hkOrchard.R;

import galnofen.unity.androidbridge.PropellerUnityActivity;
import galnofen.unity.androidbridge.WebViewActivity;
import galnofen.unity.androidbridge.facebook.FacebookBridge;
import galnofen.unity.androidbridge.googleplus.GooglePlusBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.welnofen.backend.WelnofenBackend;
import org.welnofen.lib.propeller.PropellerSDK;
import org.welnofen.lib.propeller.PropellerSDKActivity;
import org.welnofen.lib.propeller.PropellerSDKJSInterface;
import org.welnofen.lib.propeller.PropellerSDKListener;

/**
 * Starts the game the way its host does and plays the Unity engine's part: the launcher intent brings up the
 * game's activity, then the game's scripts call the bridge and the Propeller SDK, whose backend is the stand-in
 * WelnofenBackend on this machine. Prints what the game was told, what the app started and what the SDK stored and broadcast.
 * Run: mvn test -Dtest=OrchardExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class OrchardExample {
	/**
	 * The one application every stage reads from: its package manager, shared preferences, sent
	 * broadcasts and system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * How many "Unity" log entries printTold has already gone past, so that each call prints only
	 * newer ones; starts at 0.
	 */
	private int toldSoFar;

	@Test
	public void playTheEngine() throws Exception {
		// The device: one Google account
		shadowOf(AccountManager.get(app)).addAccount(new Account("kitty.player@example.com", "com.google"));

		section("Start: the launcher intent");
		// Resolves the launcher activity the manifest declares for this package, so the game
		// starts with the same intent the home screen would use; with no launcher entry this would
		// be null.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher intent: " + launcher);
		// setup() runs create, start and resume, the lifecycle a real launch gives the activity.
		ActivityController<PropellerUnityActivity> game = Robolectric.buildActivity(PropellerUnityActivity.class, launcher).setup();
		PropellerUnityActivity activity = game.get();
		ShadowActivity started = shadowOf(activity);
		// The content frame's first child is the view the activity passed to setContentView.
		System.out.println("showing: " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		section("Google Play Games: sign in, unlock an achievement, show the achievements");
		PropellerUnityActivity.signIntoGooglePlayStore();
		printTold(); // the engine's frame loop lets the sign-in answer arrive
		PropellerUnityActivity.unlockAchievement(1, "first_harvest");
		PropellerUnityActivity.onShowAchievementsRequested();
		printTold();
		// Takes the next intent the activity started for a result and shows its request code and
		// its "unlocked" string list extra.
		ShadowActivity.IntentForResult screen = started.getNextStartedActivityForResult();
		System.out.println("started for result " + screen.requestCode + ": " + screen.intent
				+ " unlocked=" + screen.intent.getStringArrayListExtra("unlocked"));

		section("Terms page");
		PropellerUnityActivity.startWebView("http://games-company.example/content/terms-use-non-apple-platforms");
		// The bridge call only queues the intent; building WebViewActivity from that same intent
		// runs its onCreate, so the URL its web view loads is decided by that intent.
		Intent page = started.getNextStartedActivity();
		WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		System.out.println("started: " + page);
		System.out.println("page loaded: " + shadowOf((WebView) webView.findViewById(R.id.webView1)).getLastLoadedUrl());

		section("Save a photo to the gallery");
		File photo = new File(app.getCacheDir(), "screenshot.png");
		// Four bytes are enough, since only where the file is copied and what is broadcast get
		// printed, not the image.
		Files.write(photo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		FacebookBridge.SavePhotoToGallery(photo.getPath());
		File gallery = new File(Environment.getExternalStorageDirectory(), "HelloKitty");
		System.out.println("gallery " + gallery + ": " + Arrays.toString(gallery.list()));
		// Lists every broadcast the application has sent so far, not only the ones the save
		// caused.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getData());
		}

		section("Hearts Full reminder in 30 minutes");
		// 1800 is the section title's 30 minutes counted in seconds.
		GooglePlusBridge.LocalNotification(1800f);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Looks at the next alarm without removing it, so fireAlarm below can still fire it.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm's PendingIntent keeps the intent it will send, which names the receiver
		// component and carries the extras printed.
		Intent fires = shadowOf(alarm.operation).getSavedIntent();
		System.out.println("alarm at " + new Date(alarm.getTriggerAtMs()) + " -> " + fires.getComponent().getShortClassName()
				+ " " + fires.getExtras());
		alarms.fireAlarm(alarm); // half an hour later
		// Firing sends the pending intent; idling runs the receiver on the main looper, so its
		// notification is posted before the notification manager is read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification posted : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + posted.tickerText + ", opens "
					+ shadowOf(posted.contentIntent).getSavedIntent().getComponent().getShortClassName());
		}

		section("Propeller SDK: initialize against the backend stand-in");
		WelnofenBackend server = new WelnofenBackend("hkorchard", "s3cret");
		server.start();
		// The server is started before PropellerSDK.initialize, so the SDK's first requests
		// already have somewhere to go.
		server.useAsDebugServers();
		long now = System.currentTimeMillis() / 1000L;
		// Dates are Unix seconds written as strings: the tournament opened an hour ago (3600) and
		// ends in three days (259200 = 3 × 86400), so it is running now.
		server.putTournament("{\"id\":\"t1\",\"name\":\"Spring Cup\",\"countries\":[\"US\"],\"startDate\":\""
				+ (now - 3600L) + "\",\"endDate\":\"" + (now + 259200L) + "\"}");
		server.setChallengeCount("0", 3);
		final List<String> received = new ArrayList<String>();
		// Registered before initialize so no challenge-count or tournament broadcast is missed;
		// received keeps their actions in arrival order for the waits below.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
				System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
			}
		}, broadcasts("PropellerSDKChallengeCountChanged", "PropellerSDKTournamentInfo"));
		PropellerSDK.initialize("hkorchard", "s3cret");
		// Initialization is asynchronous; it counts as done once the stored user details contain a
		// user token.
		idleUntil(() -> storedUser().contains("userToken"));
		System.out.println("stored user: " + storedUser());
		PropellerSDK sdk = PropellerSDK.instance();

		section("Propeller SDK: submit a match result");
		sdk.submitMatchResult(Map.<String, Object>of("tournamentID", "t1", "matchID", "m1", "score", 1234));
		idleUntil(() -> !server.scores("m1").isEmpty());
		System.out.println("backend stored for m1: " + server.scores("m1"));

		section("Propeller SDK: the player logs in with Facebook, then challenge counts and tournament info");
		sdk.sdkSocialLoginCompleted(Map.<String, Object>of("provider", "facebook", "id", "fb7", "token", "fbtoken",
				"email", "kitty@example.com"));
		PropellerSDK.setNotificationToken("gcm-token"); // the SDK logs the device in again, now as the Facebook user
		// Waits until the stored user has been replaced by the one logged in through the social
		// provider.
		idleUntil(() -> storedUser().contains("facebook"));
		sdk.syncChallengeCounts();
		idleUntil(() -> received.contains("PropellerSDKChallengeCountChanged"));
		sdk.syncTournamentInfo();
		// Only a tournament broadcast after the first challenge-count broadcast counts: with
		// received = [TournamentInfo, ChallengeCountChanged], lastIndexOf is 0 and indexOf is 1,
		// so the wait goes on until a new TournamentInfo lands at index 2.
		idleUntil(() -> received.lastIndexOf("PropellerSDKTournamentInfo") > received.indexOf("PropellerSDKChallengeCountChanged"));

		section("Propeller SDK hub: launch, the page loads and responds with a match");
		// Each callback prints, so the output shows whether the hub ended with an exit, a match or
		// a failure.
		sdk.launch(new PropellerSDKListener() {
			@Override
			public void sdkCompletedWithExit() {
				System.out.println("listener: sdkCompletedWithExit");
			}

			@Override
			public void sdkCompletedWithMatch(Map<String, Object> result) {
				System.out.println("listener: sdkCompletedWithMatch " + result);
			}

			@Override
			public void sdkFailed(String message, Map<String, Object> result) {
				System.out.println("listener: sdkFailed " + message + " " + result);
			}
		});
		// launch starts the hub for a result; building PropellerSDKActivity from that intent runs
		// the hub as the system would.
		ShadowActivity.IntentForResult hubIntent = started.getNextStartedActivityForResult();
		ActivityController<PropellerSDKActivity> hub = Robolectric.buildActivity(PropellerSDKActivity.class, hubIntent.intent).setup();
		// The hub's WebView is found by walking the window's view tree, since no id for it is used
		// here.
		WebView hubView = findWebView(hub.get().getWindow().getDecorView());
		System.out.println("hub loaded: " + shadowOf(hubView).getLastLoadedUrl());
		// Calls handleProtocolAction on the object the hub registered under this JavaScript name,
		// doing what the page would do.
		PropellerSDKJSInterface hubPage = (PropellerSDKJSInterface) shadowOf(hubView).getJavascriptInterface("welnofenHostInterface");
		hubPage.handleProtocolAction("action=loaded");
		// The params JSON is URL-encoded so that its quotes and braces survive inside the
		// query-style action string.
		hubPage.handleProtocolAction("action=respond&tournamentID=t1&matchID=m2&paramsJSON=" + Uri.encode("{\"round\":\"1\"}"));
		// Lets anything the actions posted to the main thread run, so the hub has set its result
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Hands the hub's result code and intent to the game activity's onActivityResult, as the
		// system would after the hub finishes.
		started.receiveResult(hubIntent.intent, shadowOf(hub.get()).getResultCode(), shadowOf(hub.get()).getResultIntent());
		hub.pause().stop().destroy();
		// Pausing and resuming the game runs its lifecycle hooks again after the hub closes.
		game.pause().resume();
		server.stop();
	}

	/**
	 * A filter that matches any of the given actions.
	 */
	private static IntentFilter broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		return filter;
	}

	/** What the SDK keeps of the player on the device. */
	private String storedUser() {
		// String.valueOf turns a missing entry into the text "null", so the contains checks in the
		// waits never meet a null.
		return String.valueOf(app.getSharedPreferences("PropellerSDK", Context.MODE_PRIVATE).getString("userDetails", null));
	}

	/** The engine's frame loop: runs the main thread (the backend's answers arrive there) until the condition holds. */
	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each idle, so one already true returns at once; after
		// 1000 idles of about 10 ms each, roughly ten seconds, it throws.
		for (int tries = 0; !condition.call(); tries++) {
			if (tries == 1000) {
				throw new IllegalStateException("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives the backend's answers, which come on other threads, time to post to
			// the main thread.
			Thread.sleep(10L);
		}
	}

	/**
	 * Depth-first search in child order; returns the first WebView found, or null if the tree has
	 * none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(index));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void section(String title) {
		System.out.println();
		System.out.println("== " + title);
	}

	/** What the bridge told the game since the last call (UnitySendMessage, logged by the Unity stand-in). */
	private void printTold() {
		// Idles first so that messages already posted to the main thread have logged before the
		// log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		for (ShadowLog.LogItem item : logs.subList(toldSoFar, logs.size())) {
			if (item.msg.startsWith("UnitySendMessage ")) {
				System.out.println("game told: " + item.msg.substring("UnitySendMessage ".length()));
			}
		}
		// Advances past every entry read, including those that are not UnitySendMessage lines.
		toldSoFar = logs.size();
	}
}
