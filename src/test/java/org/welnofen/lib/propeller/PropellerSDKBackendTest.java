/*
 * Robolectric tests that run the SDK's backend jobs against the inherited mServer. mServer serves
 * users, tournaments, dynamic data and challenge counts, records each request as "METHOD path",
 * and can fail the next calls or expire a user's token. Answers arrive asynchronously, so each
 * test uses waitFor with a condition on storage, collected broadcasts or recorded requests before
 * it asserts. Broadcasts the SDK sends are gathered in mBroadcasts and filtered by action. Stored
 * state is read back through PropellerSDKStorage.
 */
package org.welnofen.lib.propeller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The SDK's backend jobs as the game calls them, against the backend stand-in, and their branches. */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKBackendTest extends SdkHarness {
	/**
	 * Broadcast actions for a changed challenge count and for tournament info.
	 */
	private static final String COUNT = "PropellerSDKChallengeCountChanged";
	private static final String TOURNAMENT = "PropellerSDKTournamentInfo";
	/**
	 * Social login data stored before syncChallengeCounts in the tests that count challenges.
	 */
	private static final String SOCIAL_LOGIN = "{\"provider\":\"facebook\",\"id\":\"fb7\",\"token\":\"fbtoken\",\"email\":\"kitty@example.com\"}";

	@Test
	public void initializeLogsInAndFetchesDynamicDataAndTournaments() throws Exception {
		mServer.putDynamicData("colorLoadingScreen", "string", "#336699");
		mServer.putTournament(tournament("t1", "\"countries\":[\"US\"]", 1, 3));
		// The first run must log in and store the user's id, token and analytics id exactly as the
		// backend issued them.
		initialize();
		JSONObject user = mServer.user(PropellerSDKUtil.getUID(mActivity));
		Bundle details = userDetails();
		assertEquals(user.getString("id"), details.getString(PropellerSDKUserDetail.ID.value()));
		assertEquals(user.getString("token"), details.getString(PropellerSDKUserDetail.TOKEN.value()));
		assertEquals(user.getString("analyticsId"), details.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()));
		assertEquals("harvest", details.getString(PropellerSDKUserDetail.TYPE.value()));
		// The three fetches finish in no fixed order, so a single wait covers all of them.
		// Afterwards the first analytics event must be App run, of type init, for this game.
		waitFor(() -> "#336699".equals(PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(mContext))
				&& PropellerSDKStorage.loadTournamentInfoData(mContext) != null
				&& mServer.analyticsEvents().stream().anyMatch(e -> e.optString("event").equals("App run")));
		assertTrue(PropellerSDKStorage.loadTournamentInfoData(mContext).contains("\"t1\""));
		JSONObject appRun = mServer.analyticsEvents().get(0).getJSONObject("properties");
		assertEquals("init", appRun.getString("appRunType"));
		assertEquals(GAME_ID, appRun.getString("gameId"));
	}

	@Test
	public void submitMatchResultStoresTheScoreAndClearsThePendingResult() throws Exception {
		initialize();
		assertTrue(PropellerSDK.instance().submitMatchResult(matchResult("m1", 1234)));
		// The result is stored as pending at once and is cleared once the score is accepted.
		assertFalse(pendingResult().isEmpty());
		waitFor(() -> pendingResult().isEmpty());
		// The backend must hold the score as the string "1234", with the tournament and the
		// logged-in user's id.
		Map<String, String> score = mServer.scores("m1").get(0);
		assertEquals("1234", score.get("score"));
		assertEquals("t1", score.get("tournamentID"));
		assertEquals(userDetails().getString(PropellerSDKUserDetail.ID.value()), score.get("userId"));
	}

	@Test
	public void syncChallengeCountsBroadcastsTheBackendsCount() throws Exception {
		PropellerSDKStorage.storeSocialLoginData(mContext, SOCIAL_LOGIN);
		// The count served for this key is 3, and the sync must broadcast it as the count extra.
		mServer.setChallengeCount("0", 3);
		initialize().syncChallengeCounts();
		waitFor(() -> broadcasts(COUNT).size() == 1);
		assertEquals(3, broadcasts(COUNT).get(0).getIntExtra("count", -1));
	}

	@Test
	public void syncTournamentInfoBroadcastsTheTournamentAndSchedulesItsNotifications() throws Exception {
		// Noon on local days makes the millisecond times survive the round trip through the
		// seconds the backend sends.
		long start = noonInDays(1);
		long end = noonInDays(4);
		mServer.putTournament(tournament("t1", "\"countries\":[\"US\"],\"notifications\":{\"tournamentEnd\":\"Cup over\"}", 1, 4));
		// The US locale lets the tournament limited to US pass the country filter.
		Locale.setDefault(Locale.US);
		initialize();
		waitFor(() -> broadcasts(TOURNAMENT).size() == 1); // the first run's sync
		// Clearing the collected broadcasts lets the explicit sync's broadcast be counted alone.
		mBroadcasts.clear();
		PropellerSDK.instance().syncTournamentInfo();
		waitFor(() -> broadcasts(TOURNAMENT).size() == 1);
		Bundle info = broadcasts(TOURNAMENT).get(0).getExtras();
		assertEquals("t1", info.getString("id"));
		assertEquals("Cup t1", info.getString("name"));
		assertEquals(start / 1000L, info.getLong("startDate"));
		assertEquals(end / 1000L, info.getLong("endDate"));
		List<ScheduledAlarm> alarms = shadowOf(mContext.getSystemService(AlarmManager.class)).getScheduledAlarms();
		Map<Long, String> texts = alarms.stream().collect(Collectors.toMap(a -> a.getTriggerAtMs(),
				a -> shadowOf(a.operation).getSavedIntent().getStringExtra("text"), (a, b) -> a));
		// Three alarms are expected: one at start, one 10800000 ms (three hours) before end, and
		// one at end. The map keeps the first text for each time.
		assertEquals(Set.of(start, end - 10800000L, end), texts.keySet());
		assertEquals("Cup over", texts.get(end));
		// The end text comes from the tournament's notifications. With none given for the start,
		// its text is the fixed "A new tournament has started".
		assertEquals("A new tournament has started", texts.get(start));
	}

	@Test
	public void staleTokenIsRenewedAndTheRequestSentAgainWithTheNewOne() throws Exception {
		initialize();
		String oldToken = userDetails().getString(PropellerSDKUserDetail.TOKEN.value());
		// The expired token makes the backend reject the next submit. The SDK must log in again
		// (POST /api/games), store the new token and resend, so the filtered requests read submit,
		// login, submit.
		mServer.expireToken(userDetails().getString(PropellerSDKUserDetail.ID.value()));
		PropellerSDK.instance().submitMatchResult(matchResult("m1", 7));
		waitFor(() -> mServer.scores("m1").size() == 1);
		String newToken = userDetails().getString(PropellerSDKUserDetail.TOKEN.value());
		assertNotEquals(oldToken, newToken);
		assertEquals(mServer.user(PropellerSDKUtil.getUID(mActivity)).getString("token"), newToken);
		String submit = "POST /api/games/" + GAME_ID + "/matches/m1/submit_score";
		assertEquals(List.of(submit, "POST /api/games", submit), mServer.requests().stream()
				.filter(r -> r.equals(submit) || r.equals("POST /api/games")).collect(Collectors.toList()));
	}

	@Test
	public void failedSubmitIsRetriedAfterTheDelayAndAPendingResultResubmittedAtTheNextStart() throws Exception {
		initialize();
		// The next call under matches fails. The SDK then waits with a retry scheduled on the main
		// looper.
		mServer.failNext("/api/games/" + GAME_ID + "/matches", 1);
		PropellerSDK.instance().submitMatchResult(matchResult("m1", 10));
		waitForRetry();
		assertTrue(mServer.scores("m1").isEmpty());
		// Advancing the main looper 30 s runs the retry. It must submit a second time and clear
		// the pending result.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30000L));
		waitFor(() -> pendingResult().isEmpty());
		assertEquals(2, submits("m1"));
		assertEquals(1, mServer.scores("m1").size());

		// This time the retry is never run. A restart followed by initialize must resubmit the
		// stored pending result instead, again giving two submits in all.
		mServer.failNext("/api/games/" + GAME_ID + "/matches", 1);
		PropellerSDK.instance().submitMatchResult(matchResult("m2", 20));
		waitForRetry();
		startGame(mActivity.getIntent());
		initialize();
		waitFor(() -> pendingResult().isEmpty());
		assertEquals(2, submits("m2"));
		assertEquals("20", mServer.scores("m2").get(0).get("score"));
	}

	@Test
	public void dynamicDataFallsBackToTheFallbackUrlWhenTheFirstRequestFails() throws Exception {
		// a previous session stored a CDN URL that no longer answers
		Bundle stored = new Bundle();
		stored.putString("checksum", "old");
		// Stored dynamic data entries are JSON with dataType and dataValue. This one points the
		// CDN URL at a path that fails.
		stored.putString("cdnApiUrl", new JSONObject().put("dataType", "string").put("dataValue", mServer.url("/gone")).toString());
		PropellerSDKStorage.storeDynamicData(mContext, stored);
		mServer.putDynamicData("cooldownSyncChallengeCounts", "integer", 5);
		initialize();
		// The integer comes back as a Long.
		waitFor(() -> PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.value(mContext).equals(5L));
		List<String> requests = mServer.requests();
		String path = "/games/" + GAME_ID + "/dynamic_information";
		int failed = requests.indexOf("GET /gone" + path);
		// The failed request must come before the one to /cdn, and the CDN URL stored afterwards
		// is the working one.
		assertTrue(failed >= 0 && failed < requests.indexOf("GET /cdn" + path));
		assertEquals(mServer.url("/cdn"), PropellerSDKDynamicData.CDN_API_URL.value(mContext));
	}

	@Test
	public void tournamentsAreFilteredByCountryAndByTestUser() throws Exception {
		mServer.putTournament(tournament("us", "\"countries\":[\"US\"]", 1, 2));
		mServer.putTournament(tournament("fr", "\"countries\":[\"FR\"]", 1, 3));
		mServer.putTournament(tournament("other", "\"countries\":[],\"userIDList\":[\"u999\"]", 1, 4));
		// Under the French locale only "fr" passes. "us" fails the country filter, and "other"
		// lists only a user id that is not this user.
		Locale.setDefault(Locale.FRANCE);
		initialize();
		waitFor(() -> broadcasts(TOURNAMENT).size() == 1);
		assertEquals("fr", broadcasts(TOURNAMENT).get(0).getStringExtra("id"));

		mServer.putTournament(tournament("mine", "\"userIDList\":[\"" + userDetails().getString(PropellerSDKUserDetail.ID.value()) + "\"]", 1, 5));
		// A tournament listing this user's id passes without any countries. Clearing the
		// tournament cooldown lets the sync request again.
		PropellerSDKCooldownManager.instance().clear(PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key());
		PropellerSDK.instance().syncTournamentInfo();
		waitFor(() -> broadcasts(TOURNAMENT).size() == 2);
		assertEquals("mine", broadcasts(TOURNAMENT).get(1).getStringExtra("id"));
		String stored = PropellerSDKStorage.loadTournamentInfoData(mContext);
		// Stored info holds only what passed the filter.
		assertFalse(stored.contains("\"fr\"") || stored.contains("\"us\"") || stored.contains("\"other\""));
	}

	@Test
	public void cooldownSuppressesASecondRequest() throws Exception {
		PropellerSDKStorage.storeSocialLoginData(mContext, SOCIAL_LOGIN);
		mServer.setChallengeCount("0", 2);
		PropellerSDK sdk = initialize();
		sdk.syncChallengeCounts();
		waitFor(() -> broadcasts(COUNT).size() == 1);
		mServer.setChallengeCount("0", 5);
		sdk.syncChallengeCounts();
		waitFor(() -> broadcasts(COUNT).size() == 2);
		// A second sync within the cooldown sends no request. It rebroadcasts the earlier count 2
		// even though the backend now serves 5.
		assertEquals(2, broadcasts(COUNT).get(1).getIntExtra("count", -1));
		assertEquals(1, mServer.requests().stream().filter(r -> r.startsWith("POST /challenge")).count());

		// the tournament info and dynamic data cooldowns outlive the app
		waitFor(() -> requests("/tournaments/presence") == 2 && requests("/dynamic_information") == 1);
		startGame(mActivity.getIntent());
		// A restart ends the challenge count cooldown, so the fresh count 5 arrives. The request
		// counts for tournaments and dynamic data stay where they were.
		initialize().syncChallengeCounts();
		waitFor(() -> broadcasts(COUNT).size() == 3);
		assertEquals(5, broadcasts(COUNT).get(2).getIntExtra("count", -1));
		assertEquals(2, requests("/tournaments/presence"));
		assertEquals(1, requests("/dynamic_information"));
	}

	/**
	 * Builds the map submitMatchResult takes, always for tournament t1.
	 */
	private static Map<String, Object> matchResult(String matchId, int score) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("tournamentID", "t1");
		result.put("matchID", matchId);
		result.put("score", score);
		return result;
	}

	/** A tournament from noon in startDays to noon in endDays, dates in seconds as the backend sends them. */
	private static String tournament(String id, String targets, int startDays, int endDays) {
		// Dates are quoted strings in seconds. targets is inserted raw, so it must be valid JSON
		// members.
		return "{\"id\":\"" + id + "\",\"name\":\"Cup " + id + "\"," + targets + ",\"startDate\":\""
				+ noonInDays(startDays) / 1000L + "\",\"endDate\":\"" + noonInDays(endDays) / 1000L + "\"}";
	}

	private static long noonInDays(int days) {
		Calendar calendar = Calendar.getInstance();
		// The day is added before the time is set, so a call at 23:30 with days 1 still yields
		// noon of the next day.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private List<Intent> broadcasts(String action) {
		return mBroadcasts.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
	}

	private Bundle pendingResult() {
		return PropellerSDKStorage.loadLastMatchResultData(mContext);
	}

	private long submits(String matchId) {
		// Counts requests whose path ends with this match's submit_score path.
		return requests("/matches/" + matchId + "/submit_score");
	}

	private long requests(String pathEnd) {
		// Counts recorded requests by path suffix, over all methods.
		return mServer.requests().stream().filter(r -> r.endsWith(pathEnd)).count();
	}

	/** Waits until the failed submit is answered and its retry waits on the main looper. */
	private void waitForRetry() throws Exception {
		// The retry is posted to the main looper, so a next task time later than now shows the
		// failure was handled and the retry is waiting.
		waitFor(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
	}
}
