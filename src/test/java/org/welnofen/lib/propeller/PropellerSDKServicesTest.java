/*
 * Tests the SDK's game-facing services: virtual goods, notification switches, posting from GCM
 * intents and fired alarms, and analytics delivery. Each test initializes the SDK, then uses
 * waitFor on asynchronous effects: broadcasts captured in mBroadcasts, requests and analytics
 * events recorded by mServer, alarms scheduled through AlarmManager, or notifications posted. The
 * helpers filter those records by action, path fragment or alarm id. settle gives a request that
 * should not arrive the time to show up before the check runs.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import galnofen.unity.androidbridge.PropellerUnityActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Virtual goods, notifications and analytics as the game calls them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKServicesTest extends SdkHarness {
	private static final String END_TEXT = "The Spring Cup is over";
	/**
	 * A notification payload with the SDK's id, an alert and a badge; some tests swap the id to
	 * show that a mismatch is refused.
	 */
	private static final String GCM = "{\"welnofenId\":\"faddface\",\"aps\":{\"alert\":\"Mimmy beat your score\",\"badge\":3}}";

	/**
	 * Ignores every outcome; the analytics tests only need launch to run.
	 */
	private final PropellerSDKListener mHubListener = new PropellerSDKListener() {
		@Override
		public void sdkCompletedWithExit() {
		}

		@Override
		public void sdkCompletedWithMatch(Map<String, Object> result) {
		}

		@Override
		public void sdkFailed(String reason, Map<String, Object> result) {
		}
	};

	@Test
	public void virtualGoodsAreListedThenDeliveredOrLeftOnAcknowledgement() throws Exception {
		PropellerSDK sdk = initialize();
		String userId = userDetails().getString(PropellerSDKUserDetail.ID.value());
		mServer.putVirtualGood(userId, "g1", "gems", 50);

		// True only starts the sync; the list arrives later as a broadcast.
		assertTrue(sdk.syncVirtualGoods());
		waitFor(() -> broadcasts("PropellerSDKVirtualGoodList").size() == 1);
		Intent list = broadcasts("PropellerSDKVirtualGoodList").get(0);
		String transactionId = list.getStringExtra("transactionID");
		// The broadcast's transaction id is the one for the open server session.
		assertEquals(transactionId, WelnofenTransactionAPI.instance().vgServerTransactionID());
		List<Bundle> goods = list.getParcelableArrayListExtra("virtualGoods");
		assertEquals(1, goods.size());
		assertEquals("g1", goods.get(0).getString("id"));
		assertEquals("gems", goods.get(0).getString("sku"));
		assertEquals(50, goods.get(0).getInt("quantity"));

		// A consumed acknowledgement processes the goods and then closes the session.
		assertTrue(sdk.acknowledgeVirtualGoods(transactionId, true));
		waitFor(() -> !WelnofenTransactionAPI.instance().vgServerActive());
		assertTrue(mServer.isDelivered("g1"));

		// not consumed: the session is closed and the good stays undelivered
		mServer.putVirtualGood(userId, "g2", "coins", 10);
		assertTrue(sdk.syncVirtualGoods());
		waitFor(() -> broadcasts("PropellerSDKVirtualGoodList").size() == 2);
		String second = broadcasts("PropellerSDKVirtualGoodList").get(1).getStringExtra("transactionID");
		assertTrue(sdk.acknowledgeVirtualGoods(second, false));
		waitFor(() -> !WelnofenTransactionAPI.instance().vgServerActive());
		assertFalse(mServer.isDelivered("g2"));

		// Worked order for the two syncs: connect, query, process, disconnect for the first; the
		// unconsumed second skips process.
		String base = "POST /transaction/games/" + GAME_ID + "/transactions/";
		assertEquals(List.of(base + "connect", base + transactionId + "/query", base + transactionId + "/process",
				base + transactionId + "/disconnect", base + "connect", base + second + "/query", base + second + "/disconnect"),
				requests("/transaction/"));
		// Neither delivery nor an unconsumed close sends a rollback.
		assertEquals(0, broadcasts("PropellerSDKVirtualGoodRollback").size());
	}

	@Test
	public void otherTransactionIsRefusedAndAFailedProcessRollsBack() throws Exception {
		PropellerSDK sdk = initialize();
		String userId = userDetails().getString(PropellerSDKUserDetail.ID.value());
		mServer.putVirtualGood(userId, "g1", "gems", 50);
		sdk.syncVirtualGoods();
		waitFor(() -> broadcasts("PropellerSDKVirtualGoodList").size() == 1);
		String transactionId = WelnofenTransactionAPI.instance().vgServerTransactionID();

		// A wrong or null id is refused, and the open session is left as it was.
		assertFalse(sdk.acknowledgeVirtualGoods(transactionId + "x", true));
		assertFalse(sdk.acknowledgeVirtualGoods(null, true));
		assertTrue(WelnofenTransactionAPI.instance().vgServerActive());

		// Only the next transaction request fails, which is the process; the game is told to roll
		// back, and the session stays open, as the next acknowledgement shows.
		mServer.failNext("/transaction/", 1); // the process does not get through
		assertTrue(sdk.acknowledgeVirtualGoods(transactionId, true));
		waitFor(() -> broadcasts("PropellerSDKVirtualGoodRollback").size() == 1);
		assertEquals(transactionId, broadcasts("PropellerSDKVirtualGoodRollback").get(0).getStringExtra("transactionID"));

		// A refused process also rolls back, and this time the session closes.
		mServer.expireToken(userId); // the backend refuses the process
		assertTrue(sdk.acknowledgeVirtualGoods(transactionId, true));
		waitFor(() -> !WelnofenTransactionAPI.instance().vgServerActive());
		assertEquals(transactionId, broadcasts("PropellerSDKVirtualGoodRollback").get(1).getStringExtra("transactionID"));
		assertFalse(mServer.isDelivered("g1"));
	}

	@Test
	public void pushTokenReachesTheBackendAndTheGameIsToldOfEachSwitch() throws Exception {
		// A set, so a repeated switch shows up once and order does not matter.
		Set<String> told = new TreeSet<String>();
		PropellerSDK.setNotificationListener(new PropellerSDKNotificationListener() {
			@Override
			public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type) {
				told.add("+" + type);
			}

			@Override
			public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type) {
				told.add("-" + type);
			}
		});
		putTournament();
		PropellerSDK sdk = initialize();
		String userId = userDetails().getString(PropellerSDKUserDetail.ID.value());
		// The scheduled end alarm shows that initialization has finished its work.
		waitFor(() -> alarm("tournamentEnd_t1") != null);
		assertEquals(Set.of("+PUSH", "+LOCAL"), told); // first run enables both
		assertTrue(PropellerSDK.isNotificationEnabled(mContext, PropellerSDKNotificationType.PUSH));
		assertTrue(PropellerSDK.isNotificationEnabled(mContext, PropellerSDKNotificationType.LOCAL));

		told.clear();
		// Setting a token sends it to the backend and reports PUSH as enabled.
		PropellerSDK.setNotificationToken("gcm-token");
		waitFor(() -> "gcm-token".equals(mServer.pushToken(userId))); // through the devices endpoint
		assertEquals(Set.of("+PUSH"), told);

		told.clear();
		// Disabling push removes the token from the backend and leaves local notifications on.
		assertTrue(sdk.disableNotification(PropellerSDKNotificationType.PUSH));
		waitFor(() -> mServer.pushToken(userId) == null);
		assertFalse(PropellerSDK.isNotificationEnabled(mContext, PropellerSDKNotificationType.PUSH));
		assertTrue(PropellerSDK.isNotificationEnabled(mContext, PropellerSDKNotificationType.LOCAL));
		assertTrue(sdk.enableNotification(PropellerSDKNotificationType.PUSH));
		waitFor(() -> "gcm-token".equals(mServer.pushToken(userId)));
		assertEquals(Set.of("-PUSH", "+PUSH"), told);

		told.clear();
		assertTrue(sdk.disableNotification(PropellerSDKNotificationType.LOCAL));
		// Disabling local notifications cancels the alarms at once, so no wait is needed.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertFalse(PropellerSDK.isNotificationEnabled(mContext, PropellerSDKNotificationType.LOCAL));
		assertTrue(sdk.enableNotification(PropellerSDKNotificationType.LOCAL));
		// Enabling them again schedules the tournament alarm afresh.
		waitFor(() -> alarm("tournamentEnd_t1") != null);
		assertEquals(Set.of("-LOCAL", "+LOCAL"), told);
	}

	@Test
	public void gcmMessageAndFiredTournamentAlarmArePosted() throws Exception {
		putTournament();
		initialize();
		waitFor(() -> alarm("tournamentEnd_t1") != null);
		// A notification is only posted while the game is in the background.
		toBackground();

		assertTrue(PropellerSDK.handleGCMNotification(mContext, gcm(GCM), launchIntent()));
		Notification posted = posted();
		assertEquals("Mimmy beat your score", posted.tickerText);
		assertEquals("Hello Kitty Orchard", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Mimmy beat your score", posted.extras.getString(Notification.EXTRA_TEXT));
		// The badge of 3 becomes the notification's number.
		assertEquals(3, posted.number);
		assertEquals(PropellerUnityActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		// Extras on the given launch intent are carried into the notification's content intent.
		assertTrue(PropellerSDK.handleGCMNotification(mContext, gcm(GCM), launchIntent().putExtra("screen", "cup")));
		assertEquals("cup", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("screen"));

		alarms().fireAlarm(alarm("tournamentEnd_t1"));
		shadowOf(Looper.getMainLooper()).idle();
		posted = posted();
		// The end alarm posts the tournament's own tournamentEnd text.
		assertEquals(END_TEXT, posted.tickerText);
		assertEquals(END_TEXT, posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(PropellerUnityActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationsThatAreNotPosted() throws Exception {
		putTournament();
		PropellerSDK sdk = initialize();
		waitFor(() -> alarm("tournamentEnd_t1") != null);
		// The alarm's saved intent, kept so the receiver can be called with it directly.
		Intent fired = shadowOf(alarm("tournamentEnd_t1").operation).getSavedIntent();

		assertFalse(PropellerSDK.handleGCMNotification(mContext, gcm(GCM), launchIntent())); // the game is showing
		toBackground();
		// A payload with no id, a different id, no alert, malformed JSON or nothing at all posts
		// nothing.
		for (String payload : new String[] {"{\"aps\":{\"alert\":\"hi\"}}", GCM.replace("faddface", "deadbeef"),
				"{\"welnofenId\":\"faddface\"}", "{not json", ""}) {
			assertFalse(payload, PropellerSDK.handleGCMNotification(mContext, gcm(payload), launchIntent()));
		}
		// An intent with no payload extra is refused as well.
		assertFalse(PropellerSDK.handleGCMNotification(mContext, new Intent(), launchIntent()));

		PropellerSDKLocalNotificationReceiver receiver = new PropellerSDKLocalNotificationReceiver();
		// A fired alarm whose id differs from the SDK's, or that carries none, posts nothing.
		receiver.onReceive(mContext, new Intent(fired).putExtra("welnofenId", "deadbeef"));
		Intent unmarked = new Intent(fired);
		unmarked.removeExtra("welnofenId");
		receiver.onReceive(mContext, unmarked);
		assertNull(posted());

		// With local notifications off, even the genuine fired intent is not posted.
		sdk.disableNotification(PropellerSDKNotificationType.LOCAL);
		receiver.onReceive(mContext, fired);
		assertNull(posted());
	}

	@Test
	public void sdkEventsReachTheBackend() throws Exception {
		PropellerSDK sdk = initialize();
		waitFor(() -> events().size() == 1);
		JSONObject run = mServer.analyticsEvents().get(0);
		assertEquals("App run", run.getString("event"));
		// The first event is "App run" of type init.
		assertEquals("init", run.getJSONObject("properties").getString("appRunType"));
		assertEquals(GAME_ID, run.getJSONObject("properties").getString("gameId"));
		assertEquals("Android", run.getJSONObject("properties").getString("osType"));

		assertTrue(sdk.launch(mHubListener));
		waitFor(() -> events().size() == 2);
		JSONObject launch = mServer.analyticsEvents().get(1);
		assertEquals("Launch", launch.getString("event"));
		// The Launch event carries the user's analytics id as held by the backend.
		assertEquals(mServer.user(PropellerSDKUtil.getUID(mContext)).getString("analyticsId"),
				launch.getJSONObject("properties").getString("userAnalyticsId"));
	}

	@Test
	public void eventsRecordedOfflineGoOutOnceWithTheNextOnlineSend() throws Exception {
		PropellerSDK sdk = initialize();
		waitFor(() -> events().size() == 1);
		ConnectivityManager connectivity = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();

		// No active network, so the next event can only be cached.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		mController.pause().resume(); // "App run" on resume, kept
		settle();
		// The resume run was recorded but not sent.
		assertEquals(List.of("App run"), events());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		sdk.launch(mHubListener);
		// Back online, the next send carries the cached resume run together with the Launch.
		waitFor(() -> events().size() == 3);
		assertEquals(List.of("App run", "App run", "Launch"), events());
		assertEquals("resume", mServer.analyticsEvents().get(1).getJSONObject("properties").getString("appRunType"));
		// Both go in one request, so there are two analytics requests in all.
		assertEquals(2, requests("/api/analytics/").size());

		sdk.launch(mHubListener);
		waitFor(() -> events().size() >= 4);
		settle();
		// The cached event went out once; the next launch adds only its own Launch.
		assertEquals(List.of("App run", "App run", "Launch", "Launch"), events());
	}

	@Test
	public void userSampledOutByTheBackendSendsNothing() throws Exception {
		// A divisor of 0 samples this user out.
		mServer.setAnalyticsDivisor(0);
		PropellerSDK sdk = initialize();
		waitFor(() -> events().size() == 1); // "App run" goes out before the login brings the divisor

		assertFalse(sdk.shouldSendAnalytics());
		sdk.launch(mHubListener);
		settle();
		assertEquals(List.of("App run"), events());
		// Sampled-out events are not cached either.
		assertNull(PropellerSDKStorage.loadAnalyticsCacheData(mContext));
	}

	/**
	 * Broadcasts captured by the harness with the given action, in the order they were sent.
	 */
	private List<Intent> broadcasts(String action) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent intent : mBroadcasts) {
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	/**
	 * Recorded request lines containing the given text, in order.
	 */
	private List<String> requests(String part) {
		List<String> result = new ArrayList<String>();
		for (String request : mServer.requests()) {
			if (request.contains(part)) {
				result.add(request);
			}
		}
		return result;
	}

	/**
	 * Names of the analytics events the server received, in order.
	 */
	private List<String> events() throws Exception {
		List<String> names = new ArrayList<String>();
		for (JSONObject event : mServer.analyticsEvents()) {
			names.add(event.getString("event"));
		}
		return names;
	}

	/** A live tournament in the device's country, starting in 2 days and ending in 5, with its own end message. */
	private void putTournament() throws Exception {
		// Dates are in seconds, so start is now + 172800 and end is now + 432000; the country is
		// the device's own, so the tournament applies to this device.
		long now = System.currentTimeMillis() / 1000L;
		mServer.putTournament(new JSONObject().put("id", "t1").put("name", "Spring Cup")
				.put("countries", new JSONArray().put(Locale.getDefault().getCountry()))
				.put("startDate", String.valueOf(now + 2 * 86400)).put("endDate", String.valueOf(now + 5 * 86400))
				.put("notifications", new JSONObject().put("tournamentEnd", END_TEXT)).toString());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Matches an alarm by its intent's data path, for example "/tournamentEnd_t1", and returns
	 * null if none is scheduled.
	 */
	private ScheduledAlarm alarm(String alarmId) {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getData().getPath().equals("/" + alarmId)) {
				return alarm;
			}
		}
		return null;
	}

	/** The game goes to the background, where a fired notification finds it. */
	private void toBackground() {
		mController.pause().stop();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				mContext.getPackageName(), android.os.Process.myPid(), null);
		// Reporting the process as cached makes the app look like it is not in the foreground.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
	}

	private Intent launchIntent() {
		// The package's launch intent, which names PropellerUnityActivity.
		return mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
	}

	private static Intent gcm(String payload) {
		// The GCM receive action with the payload under the "payload" extra.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload);
	}

	private Notification posted() {
		NotificationManager notifications = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted under the SDK class name as tag with id 0; this returns null
		// when nothing was posted.
		return shadowOf(notifications).getNotification(PropellerSDK.class.getName(), 0);
	}

	/** Gives a request the SDK should not have sent the time to arrive. */
	private static void settle() throws Exception {
		// Real time for background threads to send, then the main looper runs what they posted.
		Thread.sleep(300L);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
