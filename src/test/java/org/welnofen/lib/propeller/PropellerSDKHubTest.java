/*
 * Drives the hub end to end under Robolectric. The game calls launch, and startedHub picks up the
 * activity-for-result intent and builds PropellerSDKActivity from a copy of it read back out of a
 * Parcel. page feeds protocol action queries into the JavaScript interface registered as
 * "welnofenHostInterface". backToGame hands the hub's result code and intent to the game's
 * activity, and the SDK then reports to Listener, whose mCalls and mResult the tests check. The
 * game's controller is paused while the hub runs and resumed afterwards; closeHub destroys any hub
 * a test leaves open.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The hub and social jobs: the game launches the hub, the page drives it, the game's listener gets the end. */
@RunWith(RobolectricTestRunner.class)
public class PropellerSDKHubTest extends SdkHarness {

	/** The game's listener: records what the SDK tells it. */
	static class Listener extends PropellerSDKListener {
		/**
		 * One tag per callback, in order; tests compare against exact lists, so an unexpected
		 * extra callback fails them.
		 */
		final List<String> mCalls = new ArrayList<String>();
		/**
		 * Last map passed to a match or failure; an exit leaves it untouched, which is why the
		 * session loop resets it to null.
		 */
		Map<String, Object> mResult;

		@Override
		public void sdkCompletedWithExit() {
			mCalls.add("exit");
		}

		@Override
		public void sdkCompletedWithMatch(Map<String, Object> result) {
			mCalls.add("match");
			mResult = result;
		}

		@Override
		public void sdkFailed(String reason, Map<String, Object> result) {
			mCalls.add("failed: " + reason);
			mResult = result;
		}

		@Override
		public boolean sdkSocialLogin(boolean allowCache) {
			mCalls.add("login " + allowCache);
			// Returning true reports the login as taken on by the game; the test then completes it
			// itself with sdkSocialLoginCompleted.
			return true;
		}
	}

	final Listener mListener = new Listener();
	/**
	 * Null until a test builds a hub, which closeHub checks before tearing down.
	 */
	ActivityController<PropellerSDKActivity> mHub;
	/**
	 * The intent exactly as the game sent it, kept so receiveResult can match the result to that
	 * request.
	 */
	Intent mHubIntent;

	/** The game's launch call, then the hub activity the game's activity started. */
	PropellerSDKActivity launch() {
		assertTrue(PropellerSDK.instance().launch(mListener));
		return startedHub();
	}

	PropellerSDKActivity startedHub() {
		IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(123456, started.requestCode);
		mHubIntent = started.intent;
		// The hub now covers the game, so the game's activity is paused here and resumed only in
		// backToGame.
		mController.pause();
		// The hub gets the parceled copy so its extras are read the way they arrive between
		// activities; setup runs create, start and resume.
		mHub = Robolectric.buildActivity(PropellerSDKActivity.class, parceled(mHubIntent)).setup();
		return mHub.get();
	}

	PropellerSDKResources resources() throws Exception {
		// mResources is private, so it is read by reflection; renaming that field breaks every
		// helper built on it.
		Field field = PropellerSDKActivity.class.getDeclaredField("mResources");
		field.setAccessible(true);
		return (PropellerSDKResources)field.get(mHub.get());
	}

	WebView webView() throws Exception {
		return resources().getWebView();
	}

	Uri loadedUrl() throws Exception {
		// The WebView's last load, which is either the hub page or a later javascript call into
		// it.
		return Uri.parse(shadowOf(webView()).getLastLoadedUrl());
	}

	/** The page calls the host interface with a protocol action query. */
	void page(String query) throws Exception {
		((PropellerSDKJSInterface)shadowOf(webView()).getJavascriptInterface("welnofenHostInterface"))
				.handleProtocolAction(query);
		// Runs whatever the action posted to the main thread, so the test's checks see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The hub has finished: Android hands its result to the game's activity and resumes it. */
	void backToGame() {
		// Only a finishing hub has set the result that is handed back.
		assertTrue(mHub.get().isFinishing());
		int resultCode = shadowOf(mHub.get()).getResultCode();
		Intent resultData = shadowOf(mHub.get()).getResultIntent();
		mHub.pause().stop().destroy();
		// The result is parceled like the outgoing intent, so the result object is unmarshalled
		// rather than passed by reference.
		shadowOf(mActivity).receiveResult(mHubIntent, resultCode, parceled(resultData));
		mController.resume();
	}

	/** An Intent as it arrives from another activity: written to a Parcel and read back. */
	Intent parceled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent arrived = Intent.CREATOR.createFromParcel(parcel);
		// Lets custom Parcelable extras be resolved with the app's class loader when they are
		// read.
		arrived.setExtrasClassLoader(mActivity.getClassLoader());
		parcel.recycle();
		return arrived;
	}

	@After
	public void closeHub() {
		// Tests that fail mid-session leave a live hub; the isDestroyed check avoids a second
		// destroy after backToGame.
		if (mHub != null && !mHub.get().isDestroyed()) {
			mHub.pause().stop().destroy();
		}
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog)dialog).getButton(button).performClick();
		// The button's listener may post work, which must run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hubLoadsTheOnlineSdkAndEndsWithMatchExitOrFailure() throws Exception {
		initialize();
		// Each row holds the page's query, the expected listener tag and the expected result. For
		// example, paramsJSON {"round":"2","seed":7} comes out as params {round=2, seed=7}, so the
		// quoted "2" arrives as the number 2.
		Object[][] sessions = {
				{"action=respond&tournamentID=t1&matchID=m1&paramsJSON=" + Uri.encode("{\"round\":\"2\",\"seed\":7}"), "match",
						Map.of("tournamentID", "t1", "matchID", "m1", "params", Map.of("round", 2, "seed", 7))},
				{"action=dismiss", "exit", null},
				{"action=failed&reason=down", "failed: Propeller SDK server error", Map.of("reason", "down")}};
		for (Object[] session : sessions) {
			launch();
			Uri url = loadedUrl();
			// The hub page is the server's /sdk path followed by a query string.
			assertTrue(url.toString(), url.toString().startsWith(mServer.url("/sdk") + "?"));
			assertEquals("launch", url.getQueryParameter("action"));
			assertEquals(GAME_ID, url.getQueryParameter("gameID"));
			assertEquals(userDetails().getString(PropellerSDKUserDetail.ANALYTICS_ID.value()), url.getQueryParameter("analyticsId"));
			assertEquals("1", url.getQueryParameter("userPresent"));
			assertEquals("portrait", url.getQueryParameter("orientation"));
			// The portrait orientation sent in the URL is also the orientation the activity
			// requests.
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mHub.get().getRequestedOrientation());
			// The loading text stays up until the page reports action=loaded.
			assertTrue(resources().getLoadingTextView().isShown());
			page("action=loaded");
			assertFalse(resources().getLoadingTextView().isShown());
			page((String)session[0]);
			backToGame();
			// Each session ends in exactly one callback.
			assertEquals(List.of(session[1]), mListener.mCalls);
			// For the failure, the callback reason is the SDK's own text, while the page's reason
			// "down" only reaches the result map.
			assertEquals(session[2], mListener.mResult);
			mListener.mCalls.clear();
			mListener.mResult = null;
		}
	}

	@Test
	public void loginGameAsksToConnectLogsInThroughTheGameAndPostsWithoutHostSupport() throws Exception {
		// With these flags, launch shows a connect dialog first instead of starting the hub at
		// once.
		PropellerSDK.initialize(GAME_ID, GAME_SECRET, true, false, false);
		// Wait until login has stored a token; launch is only tried after that.
		waitFor(() -> userDetails().getString(PropellerSDKUserDetail.TOKEN.value()) != null);
		assertTrue(PropellerSDK.instance().launch(mListener));
		AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect with Facebook to play your friends", shadowOf(connect).getMessage().toString());
		click(connect, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("login true"), mListener.mCalls);
		// No hub yet: the hub waits until the game reports that the login has finished.
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		// Completing the login is what starts the hub.
		assertTrue(PropellerSDK.instance().sdkSocialLoginCompleted(new HashMap<String, Object>(
				Map.of("provider", "facebook", "id", "fb1", "token", "fbtoken", "email", "kitty@example.com"))));
		startedHub();
		// hostLogin tells the page which provider the game can log in with.
		assertEquals("{\"facebook\":true}", loadedUrl().getQueryParameter("hostLogin"));
		page("action=credentials&callback=onCredentials");
		// The credentials come back as a javascript call to the named callback, carrying the
		// provider token.
		String credentials = shadowOf(webView()).getLastLoadedUrl();
		assertTrue(credentials, credentials.contains("onCredentials({") && credentials.contains("\"token\":\"fbtoken\""));

		// Invite and share both open the same post dialog. Accepting it starts a chooser that
		// wraps a send intent whose text is longMessage, a newline, then linkUrl.
		for (String action : new String[] {"socialinvite", "socialshare"}) {
			page("action=" + action + "&subject=Orchard&longMessage=Come+play&linkUrl=" + Uri.encode("http://game.example"));
			Dialog post = ShadowDialog.getLatestDialog();
			assertTrue(post instanceof PropellerSDKSocialPostDialog);
			click(post, DialogInterface.BUTTON_POSITIVE);
			Intent send = shadowOf(mHub.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("Come play\nhttp://game.example", send.getStringExtra(Intent.EXTRA_TEXT));
		}
		// Posting keeps the hub open and sends nothing further to the game's listener.
		assertFalse(mHub.get().isFinishing());
		assertEquals(List.of("login true"), mListener.mCalls);
	}

	@Test
	public void unknownActionIsIgnoredMalformedPairsAreSkippedAndAMissingActionFails() throws Exception {
		initialize();
		PropellerSDKActivity hub = launch();
		// An unknown action returns false and leaves the session running.
		assertFalse(hub.handleProtocolAction("action=teleport&to=moon"));
		assertFalse(hub.isFinishing());
		// A query with no action also returns false, but it ends the session with a failure.
		assertFalse(hub.handleProtocolAction("matchID=m1"));
		backToGame();
		assertEquals(1, mListener.mCalls.size());
		// (?s) lets the dot match the newline before the last line, "Missing protocol action".
		assertTrue(mListener.mCalls.get(0), mListener.mCalls.get(0).matches("(?s)failed: .*\\nMissing protocol action"));

		launch();
		// "broken" has no '=' and "a=b=c" has two, so both are dropped and matchID=m2 still
		// counts. With no tournamentID or paramsJSON, the result is only matchID and an empty
		// params map.
		page("action=respond&broken&a=b=c&matchID=m2");
		backToGame();
		assertEquals("match", mListener.mCalls.get(1));
		assertEquals(Map.of("matchID", "m2", "params", Map.of()), mListener.mResult);
	}

	@Test
	public void whitelistAcceptsMatchingUrlsTheListThePageSendsAndRefusesOthers() throws Exception {
		initialize();
		launch();
		WebViewClient client = shadowOf(webView()).getWebViewClient();
		// Returning false lets the WebView load the URL; before the page sends a whitelist this
		// URL gets through.
		assertFalse(client.shouldOverrideUrlLoading(webView(), "https://www.fuelpowered.com/hub"));
		// The page sends a JSON list of regex entries; this one matches any server URL under /sdk.
		page("action=whitelist&whitelist=" + Uri.encode("[{\"regex\":\"http://127\\\\.0\\\\.0\\\\.1:\\\\d+/sdk.*\"}]"));
		assertFalse(client.shouldOverrideUrlLoading(webView(), mServer.url("/sdk/help")));
		assertFalse(mHub.get().isFinishing());

		// Once a list is set, a URL that matches none of its entries is refused, and the session
		// fails.
		assertTrue(client.shouldOverrideUrlLoading(webView(), "https://www.fuelpowered.com/hub"));
		waitFor(() -> mServer.analyticsEvents().stream().anyMatch(e -> e.optString("event").equals("Invalid WebView URL")));
		backToGame();
		assertTrue(mListener.mCalls.toString(), mListener.mCalls.get(0).contains("The URL to validate against the whitelist is invalid"));

		launch(); // a foreign page that names the trusted domain in its path
		// In a fresh session the domain text in the path does not let this URL through.
		assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "https://evil.example/x.fuelpowered.com/hub"));
		backToGame();
		assertTrue(mListener.mCalls.toString(), mListener.mCalls.get(1).contains("The URL to validate against the whitelist is invalid"));
	}

	@Test
	public void hubStartedWithoutItsExtrasFailsAndCloses() throws Exception {
		initialize();
		// A bare Intent has none of the hub's extras; create alone is enough for the hub to
		// finish.
		mHub = Robolectric.buildActivity(PropellerSDKActivity.class, new Intent()).create();
		assertTrue(mHub.get().isFinishing());
		// The result extra's key is the package name followed by the constant.
		PropellerSDKResult result = shadowOf(mHub.get()).getResultIntent().getParcelableExtra(
				mContext.getPackageName() + PropellerSDKActivity.INTENT_EXTRA_PSDK_RESULT);
		assertEquals(PropellerSDKResult.State.FAILED, result.getState());
		assertTrue(result.getMessage(), result.getMessage().contains("Missing expected Activity Intent extras"));
		mHub.destroy();
	}

	@Test
	public void loadingTimeoutDialogRetriesOrClosesTheSession() throws Exception {
		// The loading timeout is served as dynamic data, here 300.
		mServer.putDynamicData(PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.key(), "integer", 300);
		initialize();
		// The stored value is a Long, so it is compared with 300L.
		waitFor(() -> PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(mContext).equals(300L));
		launch();
		// The page never reports loaded, so the timeout dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Timeout", shadowOf(timeout).getTitle().toString());
		assertFalse(resources().getLoadingTextView().getText().toString().equals("0%"));
		click(timeout, DialogInterface.BUTTON_POSITIVE);
		// Retrying reloads the hub with action=reload.
		assertEquals("reload", loadedUrl().getQueryParameter("action"));

		// The reload also times out, which brings up a new dialog; its negative button ends the
		// session with a failure.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != timeout);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		backToGame();
		assertTrue(mListener.mCalls.toString(), mListener.mCalls.get(0).endsWith("Loading cancelled due to network latency"));
	}

	@Test
	public void logoutClearsTheUserDetails() throws Exception {
		initialize();
		launch();
		CookieManager.getInstance().setCookie(mServer.url("/sdk"), "session=kitty");
		page("action=logout");
		// Logout removes the hub's cookies as well as the user details.
		assertNull(CookieManager.getInstance().getCookie(mServer.url("/sdk")));
		assertTrue(userDetails().isEmpty());
		backToGame();
		// The session ends as an exit.
		assertEquals(List.of("exit"), mListener.mCalls);
	}

	@Test
	public void storedOnlineResultLaunchesWithResultUntilThePagePostsIt() throws Exception {
		PropellerSDK sdk = initialize();
		// A stored online result changes the next launch.
		assertTrue(sdk.submitMatchResult(new HashMap<String, Object>(Map.of("tournamentID", "t1", "matchID", "m1", "score", 42))));
		launch();
		Uri url = loadedUrl();
		// Each result field becomes a query parameter, so score 42 is sent as "42".
		assertEquals("result", url.getQueryParameter("action"));
		assertEquals("m1", url.getQueryParameter("matchID"));
		assertEquals("42", url.getQueryParameter("score"));
		// status=false keeps the stored result for another try; status=true clears it.
		page("action=resultpost&status=false");
		assertFalse(PropellerSDKStorage.loadLastOnlineMatchResultData(mContext).isEmpty());
		page("action=resultpost&status=true");
		assertTrue(PropellerSDKStorage.loadLastOnlineMatchResultData(mContext).isEmpty());
		page("action=dismiss");
		backToGame();

		launch();
		// With nothing stored, the next launch is a plain launch again.
		assertEquals("launch", loadedUrl().getQueryParameter("action"));
	}
}
