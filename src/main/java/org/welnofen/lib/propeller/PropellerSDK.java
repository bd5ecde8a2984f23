/*
 * Singleton entry point that a host game drives through static lifecycle hooks and instance calls.
 * It must receive an Activity through onCreate before initialize builds the single instance.
 * Building it validates server URLs, seeds analytics, restores cooldowns, requests configuration
 * and tournament data, and resubmits any stored match result. Launching starts a separate SDK
 * activity for a result; the reply Intent is kept in onActivityResult and dispatched in onResume
 * to listener callbacks for exit, match, social and failure outcomes. Server replies arrive
 * through request callbacks that update persistent storage and reach the host as local broadcasts,
 * while static fields share the current Activity, environment, push token and notification
 * listener between the static hooks and the instance.
 */
package org.welnofen.lib.propeller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.welnofen.lib.propeller.WelnofenTransactionAPI.VGServerMessage;
import org.welnofen.lib.propeller.WelnofenTransactionAPI.VGServerResponse;
import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Propeller SDK class
 *
 */

@SuppressWarnings("unused")
public final class PropellerSDK
		implements WelnofenTransactionAPIListener {

	/**
	 * Identifier that an incoming notification must carry in its id field; validateNotification
	 * rejects any notification whose id differs from this exact string.
	 */
	private static final class NotificationId {
		static final String SDK = "faddface";
	}

	/**
	 * Intent extra names and JSON keys read by handleGCMNotification: the payload and customData
	 * extras are JSON strings, and aps, ticker and title are keys inside them.
	 */
	private static final class NotificationKey {
		static final String APS = "aps";
		static final String CUSTOM_DATA = "customData";
		static final String TEXT = "text";
		static final String TICKER = "ticker";
		static final String TITLE = "title";
		static final String NUMBER = "number";
		static final String PAYLOAD = "payload";
	}

	/**
	 * The input pattern expects a literal T separator and a literal trailing Z; the output pattern
	 * uses a space and drops the Z. Both are pinned to Locale.US so digits and separators do not
	 * follow the device locale.
	 */
	private static final class TimestampFormat {
		static final SimpleDateFormat DATETIME_INPUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		static final SimpleDateFormat DATETIME_OUTPUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	/**
	 * Set once by initialize and returned by instance(); it stays null until initialize succeeds,
	 * which is why the static hooks test it before touching instance state.
	 */
	private static PropellerSDK sInstance;
	/**
	 * Chosen by useSandbox or useDebugServers before initialize; otherwise initialize falls back
	 * to PRODUCTION. Once it is non-null, later calls to those two methods only log a warning.
	 */
	private static PropellerSDKEnvironment sEnvironment;

	/**
	 * The most recent host Activity, replaced by every lifecycle hook through setActivity. Most
	 * calls below use it as their Context, so the hooks must be wired up for it to stay current.
	 */
	private static Activity sActivity;
	/**
	 * A non-null value makes hasLaunched true, and while that holds requestUserInfo discards its
	 * server result.
	 */
	private static PropellerSDKActivity sPropellerSDKActivity;
	/**
	 * Raised just before the SDK activity is started so the host's next onPause is not mistaken
	 * for the app going to the background; onPause clears it.
	 */
	private static boolean sIsStartingPropellerSDKActivity;

	/**
	 * Last token handed in by the host, kept even when it is not forwarded, so enabling push later
	 * can forward it.
	 */
	private static String sNotificationTokenCache;
	/**
	 * Token actually reported to the server and sent in launch parameters and user info requests;
	 * null or empty means push is off on the server side.
	 */
	private static String sNotificationToken;

	/**
	 * Whether the host reported social login data through the Map overload of
	 * sdkSocialLoginCompleted; written as the value for each login provider in getHostLoginData.
	 */
	private static boolean sHasHostLoggedIn;
	/**
	 * Lazily resolved receiver class for local notification alarms, cached for the life of the
	 * process by getLocalNotificationReceiverClass, including when it falls back to the default
	 * class.
	 */
	private static Class<?> sLocalNotificationReceiverClass;
	/**
	 * One fair permit: requestUserInfo acquires it before sending and releases it in each callback
	 * outcome, or right away when the request is not sent, so user info requests run one at a
	 * time.
	 */
	private static Semaphore sRequestUserInfoSemaphore = new Semaphore(1, true);
	/**
	 * Host listener told when push or local notifications are turned on or off; may be set before
	 * initialize because it is static.
	 */
	private static PropellerSDKNotificationListener sNotificationListener;

	/**
	 * Set by onPause when the host is paused without finishing and not because the SDK activity is
	 * starting; onResume consumes it to send the resume analytics event.
	 */
	static boolean sApplicationHasResumedFromBackground;

	private String mGameId;
	private String mGameSecret;
	private PropellerSDKOrientation mGameOrientation;
	private String mGameLangCode;
	private String mDeviceId;
	private String mOSVersion;
	private String mPlatform;
	/**
	 * Cached sum of challenge counts; set by the challenge count callback and reset to zero when
	 * an empty user details bundle is stored.
	 */
	private int mChallengeCount;
	/**
	 * Social providers and their capabilities parsed from the aux data at construction; it decides
	 * whether login, invite and share are offered.
	 */
	private PropellerSDKSocialProviderManager mSocialProviderManager;

	/**
	 * Pending launch flag: when true, the next completed social action reopens the SDK with
	 * mDelayedLaunchListener through sdkSocialActionCompleted.
	 */
	private boolean mDelayedLaunch;
	private PropellerSDKListener mDelayedLaunchListener;
	/**
	 * Listener from the most recent launch; lifecycle forwarding, social requests and result
	 * callbacks all go to it.
	 */
	private PropellerSDKListener mListener;
	/**
	 * Result Intent held between onActivityResult and onResume, where it is read once and cleared.
	 */
	private Intent mResultData;

	/**
	 * Owns the enable and disable state per notification type and reports changes to the inner
	 * listener built by getNotificationListener.
	 */
	private PropellerSDKNotificationManager mNotificationManager;

	/**
	 * Only reachable through initialize, which guarantees sActivity and sEnvironment are set
	 * first; a failed assertion throws junit's AssertionFailedError and leaves sInstance null.
	 */
	private PropellerSDK(String gameId, String gameSecret, PropellerSDKEnvironment environment, String auxData) {
		Assert.assertNotNull("The SDK environment is undefined", environment);

		// Server URLs are read from dynamic data for the current Activity rather than from the
		// environment argument. Each must be non-empty and parse as a java.net.URI, or the
		// matching assertion below fails.
		String onlineSdkUrl = (String)PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity);
		String welnofenApiUrl = (String)PropellerSDKDynamicData.WELNOFEN_API_URL.value(sActivity);
		String tournamentApiUrl = (String)PropellerSDKDynamicData.TOURNAMENT_API_URL.value(sActivity);
		String challengeApiUrl = (String)PropellerSDKDynamicData.CHALLENGE_API_URL.value(sActivity);
		String cdnApiUrl = (String)PropellerSDKDynamicData.CDN_API_URL.value(sActivity);
		String transactionApiUrl = (String)PropellerSDKDynamicData.TRANSACTION_API_URL.value(sActivity);

		Assert.assertTrue("The online SDK server URL is undefined or the format is invalid",
				isValidUrl(onlineSdkUrl));
		Assert.assertTrue("The Welnofen API server URL is undefined or the format is invalid",
				isValidUrl(welnofenApiUrl));
		Assert.assertTrue("The Tournament API server URL is undefined or the format is invalid",
				isValidUrl(tournamentApiUrl));
		Assert.assertTrue("The Challenge API server URL is undefined or the format is invalid",
				isValidUrl(challengeApiUrl));
		Assert.assertTrue("The CDN API server URL is undefined or the format is invalid",
				isValidUrl(cdnApiUrl));
		Assert.assertTrue("The TRANSACTION API server URL is undefined or the format is invalid",
				isValidUrl(transactionApiUrl));

		mGameId = gameId;
		mGameSecret = gameSecret;
		mGameOrientation = PropellerSDKOrientation.CURRENT_AUTO;
		mGameLangCode = "en";
		mDeviceId = PropellerSDKUtil.getUID(sActivity);
		// Yields a string such as "level 21" when the device runs API level 21; it is sent both to
		// analytics and in the launch parameters.
		mOSVersion = "level " + Build.VERSION.SDK_INT;
		mPlatform = Build.MODEL;
		mChallengeCount = 0;
		// A null or empty aux data string yields an empty provider manager, so every hasSocial
		// check below returns false for a game initialized without social options.
		mSocialProviderManager = parseSocialProviderManager(auxData);

		mDelayedLaunch = false;

		// The manager reports enable and disable changes to the inner listener, which forwards
		// push tokens and schedules or cancels tournament alarms.
		mNotificationManager = new PropellerSDKNotificationManager(getNotificationListener());

		// Startup order: cooldowns are restored before the first server requests, the default
		// analytics id is stored before analytics starts, and the match backlog is retried only
		// after the API client has been initialized with the game credentials.
		logSDKInfo();
		initCooldowns();
		initAnalytics(gameId, environment.analyticsId());
		initWelnofenAPI(gameId, gameSecret);
		initNotifications();
		processMatchResultBacklog();
	}

	/**
	 * Logs the client version at INFO, the environment at DEBUG and the environment's server URLs
	 * at VERBOSE. The game secret is shown only as eight asterisks when it is non-empty.
	 */
	private void logSDKInfo() {
		// SDK
		StringBuilder infoLog = new StringBuilder();
		infoLog.append("Client Version: ");
		infoLog.append("4.2.143");
		PropellerSDKUtil.log(LogLevel.INFO, infoLog.toString());

		// Environment
		PropellerSDKUtil.log(LogLevel.DEBUG, "Environment: " + sEnvironment.value() + " (" + sEnvironment.toString() + ")\nGame ID: " + mGameId);

		// Servers
		PropellerSDKUtil.log(LogLevel.VERBOSE,
				"Game Secret: " + (TextUtils.isEmpty(mGameSecret) ? "" : "********")
						+ "\nOnline SDK URL: " + sEnvironment.onlineSdkUrl()
						+ "\nWelnofen API URL: " + sEnvironment.welnofenApiUrl()
						+ "\nTournament API URL: " + sEnvironment.tournamentApiUrl()
						+ "\nChallenge API URL: " + sEnvironment.challengeApiUrl()
						+ "\nCDN API URL: " + sEnvironment.cdnApiUrl()
						+ "\nTransaction API URL: " + sEnvironment.transactionApiUrl()
						+ "\nAnalytics ID: " + sEnvironment.analyticsId());
	}

	/**
	 * Makes sure a stored analytics id exists, initializes analytics with the platform and version
	 * fields, then sends an "App run" event of type init if this user is sampled in by
	 * shouldSendAnalytics.
	 */
	private void initAnalytics(String gameId, String analId) {
		// Generating a default user Id that will later get overriden by Welnofen server
		initDefaultUserAnalyticsId(sActivity);

		PropellerSDKUtil.log(LogLevel.DEBUG, "PropellerSDK Initialize starting Analytics");
		// The "4.2" and "143" passed here are the same launcher version and build number that
		// getLaunchParams sends to the SDK activity.
		PropellerSDKAnalytics.init(gameId, analId,
				"Android", mOSVersion, mPlatform, "4.2", "143");

		PropellerSDKUtil.log(LogLevel.DEBUG, "PropellerSDK sending analytics");
		if (shouldSendAnalytics()) {
			Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
			properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "init");
			sendAnalytics("App run", properties);
		}
	}

	/**
	 * Keeps an existing analytics id; otherwise adds a random UUID to the stored user details, or
	 * to a new bundle when none exist, so other stored details are preserved.
	 */
	private void initDefaultUserAnalyticsId(Context context) {
		String userAnalyticsId = null;
		Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

		if (userDetails != null) {
			userAnalyticsId = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
		}

		if (TextUtils.isEmpty(userAnalyticsId)) {
			if (userDetails == null) {
				userDetails = new Bundle();
			}
			userAnalyticsId = UUID.randomUUID().toString();
			userDetails.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(), userAnalyticsId);
			PropellerSDKStorage.storeUserDetails(context, userDetails);
		}
	}

	/**
	 * Initializes the API client with the game id and secret, then requests dynamic configuration
	 * and tournament info; the tournament data is stored but not broadcast at startup.
	 */
	private void initWelnofenAPI(String gameId, String gameSecret) {
		PropellerSDKUtil.log(LogLevel.DEBUG, "PropellerSDK Initialize starting Welnofen API");

		WelnofenAPI.init(gameId, gameSecret);
		requestDynamicData();
		requestTournamentInfo(false);
	}

	private void initCooldowns() {
		initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO);
		initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA);
	}

	/**
	 * Restores a persisted cooldown, capped at now plus the configured seconds. Example: stored
	 * end is now+600000 ms and the configured value is 300, so the limit is now+300000 and a
	 * 300000 ms cooldown starts. A stored end that has already passed starts nothing.
	 */
	private void initCooldown(Context context, PropellerSDKDynamicData dynamicData) {
		long cooldownEndDate = PropellerSDKStorage.loadCooldownData(sActivity, dynamicData.key());
		long currentDate = System.currentTimeMillis();

		if (cooldownEndDate > currentDate) {
			// The dynamic value is read as a Long number of seconds and multiplied by 1000 to get
			// milliseconds; a value of another type fails the cast.
			long cooldownEndDateLimit = currentDate + ((Long)dynamicData.value(context) * 1000L);
			if (cooldownEndDate > cooldownEndDateLimit) {
				cooldownEndDate = cooldownEndDateLimit;
			}

			long cooldownPeriod = cooldownEndDate - currentDate;
			PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
			cooldownManager.start(context, dynamicData.key(), cooldownPeriod);
		}
	}

	/**
	 * On the first run of the app, or when no notification mask has been stored yet, every
	 * notification type is enabled through the manager so the defaults are written once.
	 */
	private void initNotifications() {
		if (PropellerSDKUtil.isApplicationFirstRun(sActivity)
				|| !PropellerSDKStorage.hasEnabledNotificationsMask(sActivity)) {
			mNotificationManager.setEnabled(
					sActivity, true, true,
					PropellerSDKNotificationType.ALL);
		}
	}

	/**
	 * Retries a pending match result left in storage, starting at retry count 0. A stored bundle
	 * that is non-empty but invalid is cleared so it is not checked again on the next start.
	 */
	private void processMatchResultBacklog() {
		Bundle lastMatchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);
		if (isValidMatchResult(lastMatchResult)) {
			performSubmitMatchResult(lastMatchResult, 0);
		}
		else {
			if (lastMatchResult != null && !lastMatchResult.isEmpty()) {
				PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
			}
		}
	}

	/**
	 * Specifies to use the Welnofen SDK sandbox servers
	 */
	public static void useSandbox() {
		// Must run before initialize; once any environment is set, including the PRODUCTION
		// default chosen by initialize, it only logs a warning.
		if (sEnvironment != null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
					"Attempting to use a Sandbox configuration on an already defined " +
					sEnvironment.value() + " environment");
		}
		else {
			sEnvironment = PropellerSDKEnvironment.SANDBOX;
		}
	}

	/**
	 * Specifies to use debug SDK servers
	 *
	 * For internal use only
	 */
	private static void useDebugServers(String onlineSdkUrl,
                                        String welnofenApiUrl,
                                        String tournamentApiUrl,
                                        String challengeApiUrl,
                                        String cdnApiUrl,
                                        String transactionApiUrl) {
		if (sEnvironment != null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
					"Attempting to use a Debug configuration on an already defined " +
					sEnvironment.value() + " environment");
		}
		else {
			// The debug environment reuses the sandbox analytics id, so only the server URLs
			// differ from the sandbox.
			PropellerSDKEnvironment.setDebugEnvironment(
					onlineSdkUrl,
					welnofenApiUrl,
					tournamentApiUrl,
					challengeApiUrl,
					cdnApiUrl,
					transactionApiUrl,
					PropellerSDKEnvironment.SANDBOX.analyticsId());

			sEnvironment = PropellerSDKEnvironment.DEBUG;
		}
	}

	/**
	 * SDK initialization
	 *
	 * @param gameId
	 *            The game id
	 * @param gameSecret
	 *            The game secret
	 */
	public static void initialize(String gameId, String gameSecret) {
		// A null aux data string means no social providers, so login, invite and share are all
		// unavailable.
		initialize(gameId, gameSecret, null);
	}

	/**
	 * SDK initialization with Social specific capabilities
	 *
	 * This is a convenience method for the main {@link #initialize(String, String, String)}
	 *
	 * @param gameId
	 *            The game id
	 * @param gameSecret
	 *            The game secret
	 * @param gameHasLogin
	 *            The flag for a Social login capable game
	 * @param gameHasInvite
	 *            The flag for a Social invite capable game
	 * @param gameHasShare
	 *            The flag for a Social share capable game
	 */
	public static void initialize(
			String gameId, String gameSecret,
			boolean gameHasLogin, boolean gameHasInvite, boolean gameHasShare) {
		// Each disabled capability becomes a JSON null literal and each enabled one a quoted
		// value; parseSocialProviderManager skips the nulls. Example: login only gives a cap array
		// of the quoted login value followed by null, null.
		String[] tokens = new String[3];
		tokens[0] = (gameHasLogin ? "\"" + PropellerSDKSocialAction.LOGIN.value() + "\"" : "null");
		tokens[1] = (gameHasInvite ? "\"" + PropellerSDKSocialAction.INVITE.value() + "\"" : "null");
		tokens[2] = (gameHasShare ? "\"" + PropellerSDKSocialAction.SHARE.value() + "\"" : "null");
		String capabilities = TextUtils.join(",", tokens);
		// Wraps the capabilities in a single provider entry under the social key, the shape that
		// parseSocialProviderManager reads.
		String auxData = "{" +
				"\"social\":["+
					"{\"provider\":\"facebook\"," +
						"\"cap\":[" + capabilities + "]" +
					"}" +
				"]" +
				"}";
		initialize(gameId, gameSecret, auxData);
	}

	/**
	 * A second call only warns and returns, so its arguments are ignored. Game id and secret must
	 * be non-empty and setActivity must have run, or an assertion fails; the environment defaults
	 * to PRODUCTION here.
	 */
	private static void initialize(String gameId, String gameSecret, String auxData) {
		if (instance() != null) {
			PropellerSDKUtil.log(LogLevel.WARN, "Attempting to re-initialize the Propeller SDK");
			return;
		}

		Assert.assertTrue("The game ID is undefined or the format is invalid", isValidGameId(gameId));
		Assert.assertTrue("The game secret is undefined or the format is invalid", isValidGameSecret(gameSecret));
		Assert.assertNotNull("Must call setActivity() first", sActivity);

		if (sEnvironment == null) {
			sEnvironment = PropellerSDKEnvironment.PRODUCTION;
		}

		sInstance = new PropellerSDK(gameId, gameSecret, sEnvironment, auxData);

		// requestUserInfo does nothing while sInstance is null, so it has to follow the assignment
		// above.
		requestUserInfo();

		sHasHostLoggedIn = false;
	}

	public static PropellerSDK instance() {
		return sInstance;
	}

	public static boolean hasLaunched() {
		return (sPropellerSDKActivity != null);
	}

	private static boolean isValidGameId(String gameId) {
		return !TextUtils.isEmpty(gameId);
	}

	private static boolean isValidGameSecret(String gameSecret) {
		return !TextUtils.isEmpty(gameSecret);
	}

	private static boolean isValidGameOrientation(String gameOrientation) {
		return (PropellerSDKOrientation.findByValue(gameOrientation) != null);
	}

	/**
	 * Only syntax is checked: a relative string such as "abc" parses as a URI and passes, while a
	 * string containing a space fails with URISyntaxException and is rejected.
	 */
	private static boolean isValidUrl(String sdkUrl) {
		boolean result = false;

		if (!TextUtils.isEmpty(sdkUrl)) {
			try {
				new URI(sdkUrl);
				result = true;
			}
			catch (URISyntaxException e) {
				// ignore URISyntaxException
			}
		}

		return result;
	}

	private static boolean isValidTournamentId(String tournamentId) {
		return !TextUtils.isEmpty(tournamentId);
	}

	private static boolean isValidMatchId(String matchId) {
		return !TextUtils.isEmpty(matchId);
	}

	private static boolean isValidScore(Object score) {
		return (score != null);
	}

	/**
	 * Requires all three keys, non-empty tournament and match id strings and a non-null score of
	 * any type. Bundle.getString returns null for a non-String value, so a numeric tournament id
	 * makes the result invalid.
	 */
	private static boolean isValidMatchResult(Bundle matchResult) {
		return (matchResult != null &&
				matchResult.containsKey(PropellerSDKParam.TOURNAMENT_ID.value()) &&
				matchResult.containsKey(PropellerSDKParam.MATCH_ID.value()) &&
				matchResult.containsKey(PropellerSDKParam.SCORE.value()) &&
				isValidTournamentId(matchResult.getString(PropellerSDKParam.TOURNAMENT_ID.value())) &&
				isValidMatchId(matchResult.getString(PropellerSDKParam.MATCH_ID.value())) &&
				isValidScore(matchResult.get(PropellerSDKParam.SCORE.value())));
	}

	private static void setActivity(Activity activity) {
		// Every static lifecycle hook routes through here, so a null Activity from the host fails
		// the assertion before any state changes.
		Assert.assertNotNull("The Activity set for the SDK is null", activity);
		sActivity = activity;
	}

	/**
	 * Package-private; a non-null value makes hasLaunched true and causes user info results to be
	 * ignored, and null clears that state.
	 */
	static void setPropellerSDKActivity(PropellerSDKActivity propellerSDKActivity) {
		sPropellerSDKActivity = propellerSDKActivity;
	}

	/**
	 * Stores the raw JSON only when it passes validateSocialLoginData, then stores an empty user
	 * details bundle through updateUserDetails, which also resets the challenge count to zero.
	 */
	private boolean setSocialLoginData(String data) {
		boolean result = false;

		if (sActivity != null && validateSocialLoginData(data)) {
			PropellerSDKStorage.storeSocialLoginData(sActivity, data);

			Bundle userDetails = new Bundle();
			updateUserDetails(userDetails);
			result = true;
		}

		return result;
	}

	void setChallengeCounts(int count) {
		mChallengeCount = count;
	}

	/**
	 * Override the orientation used by the SDK to render content.<br>
	 * By default, the content orientation is current_auto<br>
	 * @param orientation
	 *            Requested orientation value
	 * */
	public void setOrientation(String orientation) {
		// The value must match a known orientation or the assertion fails; launch sends the
		// orientation's string value to the SDK activity.
		PropellerSDKUtil.log(LogLevel.DEBUG, "setOrientation to "+orientation);
		Assert.assertTrue("The gameOrientation format is invalid",
				isValidGameOrientation(orientation));
		mGameOrientation = PropellerSDKOrientation.findByValue(orientation);
	}

	/**
	 * Sets the preferred 2-letter language code used by Welnofen SDK to render content<br>
	 * <i>Note: Default is 'en'</i><br>
	 * @param langCode
	 *            ISO 639-1 language code
	 * */
	@SuppressLint("DefaultLocale")
	public void setLanguageCode(String langCode) {
		// Keeps the first two characters in lower case, so "EN-us" becomes "en". A null or
		// one-character value is logged and the previous code is kept.
		if (langCode == null) {
			PropellerSDKUtil.log(LogLevel.WARN, "Undefined language code");
		}
		else if (langCode.length() < 2) {
			PropellerSDKUtil.log(LogLevel.WARN, "Invalid language code: " + langCode);
		}
		else {
			PropellerSDKUtil.log(LogLevel.DEBUG, "Setting language code to " + langCode);
			mGameLangCode = langCode.substring(0, 2).toLowerCase();
		}
	}

	/**
	 * Sets the notification token required by the SDK<br>
	 * @param notificationToken
	 *            The notification token
	 */
	public static void setNotificationToken(String notificationToken) {
		// Acts only when the token differs from the last one passed in. It forwards the token only
		// when clearing a sent token while push is disabled, or when supplying a token while push
		// is enabled and none has been sent. Otherwise the token stays cached until push is
		// enabled, when the inner listener forwards it.
		if (!TextUtils.equals(notificationToken, sNotificationTokenCache)) {
			sNotificationTokenCache = notificationToken;

			boolean notificationsEnabled = isNotificationEnabled(sActivity, PropellerSDKNotificationType.PUSH);
			boolean responseOnRetry = (
					(TextUtils.isEmpty(notificationToken) && !notificationsEnabled && !TextUtils.isEmpty(sNotificationToken)) ||
					(!TextUtils.isEmpty(notificationToken) && notificationsEnabled && TextUtils.isEmpty(sNotificationToken)));

			if (responseOnRetry) {
				setInnerNotificationToken(notificationToken);
			}
		}
	}

	/**
	 * On a change it stores the token, reports it to the server with a null provider and version
	 * when empty, tells the host listener push was enabled or disabled, and requests user info
	 * again so the server sees the new token.
	 */
	private static void setInnerNotificationToken(String notificationToken) {
		if (!TextUtils.equals(notificationToken, sNotificationToken)) {
			sNotificationToken = notificationToken;

			boolean dirty = TextUtils.isEmpty(sNotificationToken);

			String notificationProvider = (dirty ? null : "gcms");
			String notificationVersion = (dirty ? null : "2");

			requestUpdatePushNotificationDetails(sNotificationToken, notificationProvider, notificationVersion);

			if (sNotificationListener != null) {
				if (dirty) {
					sNotificationListener.sdkOnNotificationDisabled(sActivity, PropellerSDKNotificationType.PUSH);
				}
				else {
					sNotificationListener.sdkOnNotificationEnabled(sActivity, PropellerSDKNotificationType.PUSH);
				}
			}

			requestUserInfo();
		}
	}

	/**
	 * Builds a JSON object that maps each login-capable provider name to the current
	 * sHasHostLoggedIn flag; empty provider names are skipped and a failed put is logged without
	 * stopping the loop.
	 */
	private JSONObject getHostLoginData() {
		String[] capabilities = {PropellerSDKSocialAction.LOGIN.value()};
		Set<String> providers = mSocialProviderManager.getProviders(capabilities);
		JSONObject hostLoginData = new JSONObject();

		for (String provider : providers) {
			if (!TextUtils.isEmpty(provider)) {
				try {
					hostLoginData.put(provider, sHasHostLoggedIn);
				}
				catch (JSONException jsonException) {
					PropellerSDKUtil.log(LogLevel.WARN, jsonException,
							"Problem setting the host login data for " + provider);
				}
			}
		}

		return hostLoginData;
	}

	private int getChallengeCounts() {
		return mChallengeCount;
	}

	/**
	 * Returns null when nothing is stored or the stored JSON does not parse. getTournamentInfo and
	 * cancelTournamentNotifications cast each entry to Bundle.
	 */
	private List<Object> getTournaments() {
		List<Object> tournaments = null;
		String tournamentData = PropellerSDKStorage.loadTournamentInfoData(sActivity);

		if (tournamentData != null) {
			try {
				JSONArray tournamentDataJSON = new JSONArray(tournamentData);
				tournaments = JSONHelper.toList(tournamentDataJSON, true);
			}
			catch (JSONException jsonException) {
				PropellerSDKUtil.log(LogLevel.WARN, jsonException,
						"Problem parsing tournament info");
			}
		}

		return tournaments;
	}

	/**
	 * Chooses the tournament that has not yet ended and has the earliest end date; it need not
	 * have started. Example: now is 5000 ms and end dates are 4000, 9000 and 7000, so 4000 is
	 * skipped, 9000 is taken and then replaced by 7000, giving endDate 7 after the division below.
	 */
	private Bundle getTournamentInfo() {
		Bundle resultInfo = null;

		List<Object> tournaments = getTournaments();
		if (tournaments != null) {

			long currentDate = System.currentTimeMillis();
			String startDateKey = "startDate";
			String endDateKey = "endDate";
			long resultStartDate = 0;
			long resultEndDate = Long.MAX_VALUE;

			for (Object tournamentObject : tournaments) {
				Bundle tournamentInfo = (Bundle)tournamentObject;
				long tournamentStartDate = tournamentInfo.getLong(startDateKey, -1L);
				long tournamentEndDate = tournamentInfo.getLong(endDateKey, -1L);

				// Entries missing either date are skipped, because -1 is the default returned for
				// a missing key.
				if (tournamentStartDate != -1L && tournamentEndDate != -1L &&
						currentDate < tournamentEndDate && tournamentEndDate < resultEndDate) {
					resultInfo = tournamentInfo;
					resultStartDate = tournamentStartDate;
					resultEndDate = tournamentEndDate;
				}
			}

			if (resultInfo != null) {
				// Convert dates to seconds on SDK side on output
				resultInfo.putLong(startDateKey, resultStartDate / 1000L);
				resultInfo.putLong(endDateKey, resultEndDate / 1000L);
			}
		}

		return resultInfo;
	}

	/**
	 * Records the listener as mListener and starts the SDK activity for a result; a null action
	 * starts nothing and returns false.
	 */
	private boolean launch(PropellerSDKAction sdkAction, Bundle sdkParams, PropellerSDKListener listener) {
		boolean result = false;

		if (sdkAction != null) {
			mListener = listener;

			String applicationPackage = sActivity.getApplicationContext().getPackageName();
			Intent intent = new Intent(sActivity, PropellerSDKActivity.class);
			// Extra keys are prefixed with the application package name, and the SDK activity
			// reads them with the same prefix.
			intent.putExtra(applicationPackage + ".intent_extra_psdk_url", Uri.parse((String)PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity)));
			intent.putExtra(applicationPackage + ".intent_extra_psdk_params", (sdkParams == null ? new Bundle() : sdkParams));
			intent.putExtra(applicationPackage + ".intent_extra_psdk_launch_params", getLaunchParams(sdkAction));
			// The action travels as its enum ordinal, so reordering the action enum changes the
			// meaning of intents built by this code.
			intent.putExtra(applicationPackage + ".intent_extra_psdk_launch_action", sdkAction.ordinal());
			intent.putExtra(applicationPackage + ".intent_extra_psdk_launch_orientation", (mGameOrientation == null ? PropellerSDKOrientation.CURRENT_AUTO.value() : mGameOrientation.value()));
			// Passes the host's volume stream along so the hardware volume keys control the same
			// audio stream inside the SDK activity.
			intent.putExtra(applicationPackage + ".intent_extra_psdk_volume_control_stream", sActivity.getVolumeControlStream());

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			// Raised before starting so that the host's own onPause, which follows immediately, is
			// not counted as going to the background.
			sIsStartingPropellerSDKActivity = true;
			// onActivityResult only accepts replies carrying this same request code.
			sActivity.startActivityForResult(intent, 123456);
			// Together with FLAG_ACTIVITY_NO_ANIMATION, a zero transition pair suppresses both the
			// enter and exit animations.
			sActivity.overridePendingTransition(0, 0);

			if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
				PropellerSDKUtil.dumpMemoryInfo(true);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Launches the SDK Hub based on the play (LAUNCH) action (similar to the launch method without arguments)
	 *
	 * @param listener The callback listener
	 * @return True if successfully launched
	 */
	public boolean launch(PropellerSDKListener listener) {
		boolean result = false;

		Bundle matchResult = PropellerSDKStorage.loadLastOnlineMatchResultData(sActivity);
		if (isValidMatchResult(matchResult)) {
			result = launchWithMatchResult(matchResult, listener);
		}
		else {
			if (matchResult != null && !matchResult.isEmpty()) {
				PropellerSDKStorage.storeLastOnlineMatchResultData(sActivity, null);
			}

			if (shouldSendAnalytics()) {
				sendAnalytics("Launch");
			}

			// validateDelayedLaunch also clears any pending launch state. When no prompt is needed
			// or the listener is null, the SDK opens directly with the LAUNCH action.
			if (validateDelayedLaunch(sActivity) && delayedLaunch(listener)) {
				result = true;
			}
			else {
				result = launch(PropellerSDKAction.LAUNCH, null, listener);
			}
		}

		return result;
	}

	/**
	 * Sends a "Launch with result" event carrying the tournament and match ids when sampled in,
	 * then launches with the RESULT action, passing the match bundle as the SDK parameters.
	 */
	private boolean launchWithMatchResult(Bundle matchResult, PropellerSDKListener listener) {
		if (shouldSendAnalytics()) {
			Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
			properties.put(PropellerSDKAnalytics.Property.TOURNAMENT_ID, matchResult.get(PropellerSDKParam.TOURNAMENT_ID.value()));
			properties.put(PropellerSDKAnalytics.Property.MATCH_ID, matchResult.get(PropellerSDKParam.MATCH_ID.value()));
			sendAnalytics("Launch with result", properties);
		}
		return launch(PropellerSDKAction.RESULT, matchResult, listener);
	}

	/**
	 * Returns true once the prompt has been scheduled; the launch itself happens later from one of
	 * the two dialog actions.
	 */
	private boolean delayedLaunch(final PropellerSDKListener listener) {
		boolean result = false;

		if (listener != null) {
			result = requestSocialLoginPermission(
					sActivity,
					new Runnable() {
						@Override
						public void run() {
							// The pending state is set before the host is asked to log in, so
							// sdkSocialLoginCompleted can reopen the SDK once the host reports
							// back. If the host declines, the state is cleared and the SDK opens
							// at once.
							mDelayedLaunch = true;
							mDelayedLaunchListener = listener;
							if (!socialLogin(true, listener)) {
								mDelayedLaunch = false;
								mDelayedLaunchListener = null;
								launch(PropellerSDKAction.LAUNCH, null, listener);
							}
						}
					},
					new Runnable() {
						@Override
						public void run() {
							// Declining or dismissing the prompt opens the SDK without a social
							// login.
							launch(PropellerSDKAction.LAUNCH, null, listener);
						}
					});
		}

		return result;
	}

	/**
	 * Builds the bundle of identity, device and version fields that the SDK activity receives
	 * under the launch params extra; it includes the game secret and the stored analytics id,
	 * which may be null.
	 */
	private Bundle getLaunchParams(PropellerSDKAction sdkAction) {
		Bundle launchParams = new Bundle();
		launchParams.putString(PropellerSDKParam.LAUNCHER_VERSION.value(), "4.2");
		launchParams.putString(PropellerSDKParam.BUILD_NUMBER.value(), "143");
		launchParams.putString(PropellerSDKParam.SDK_ACTION.value(), sdkAction.value());
		launchParams.putString(PropellerSDKParam.GAME_ID.value(), mGameId);
		launchParams.putString(PropellerSDKParam.GAME_SECRET.value(), mGameSecret);
		launchParams.putString(PropellerSDKParam.DEVICE_ID.value(), mDeviceId);
		launchParams.putString(PropellerSDKParam.LANG_CODE.value(), mGameLangCode);
		launchParams.putString(PropellerSDKParam.OS_TYPE.value(), "Android");
		launchParams.putString(PropellerSDKParam.OS_VERSION.value(), mOSVersion);
		launchParams.putString(PropellerSDKParam.PLATFORM_VERSION.value(), mPlatform);

		// Push fields are sent only when a token has been reported and push notifications are
		// enabled; the provider and version strings match those sent by setInnerNotificationToken.
		if (sNotificationToken != null && PropellerSDKNotificationManager.isEnabled(sActivity, PropellerSDKNotificationType.PUSH)) {
			launchParams.putString(PropellerSDKParam.NOTIFICATION_PROVIDER.value(), "gcms");
			launchParams.putString(PropellerSDKParam.NOTIFICATION_TOKEN.value(), sNotificationToken);
			launchParams.putString(PropellerSDKParam.NOTIFICATION_VERSION.value(), "2");
		}

		Resources resources = sActivity.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// Density is sent as a float string, for example "2.0" on a screen with twice the baseline
		// density.
		launchParams.putString(PropellerSDKParam.SCREEN_DENSITY.value(), Float.toString(displayMetrics.density));

		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
			launchParams.putString(PropellerSDKParam.DEVELOPMENT.value(), "1");
		}

		if (hasSocialLogin()) {
			launchParams.putString(PropellerSDKParam.HOST_LOGIN.value(), getHostLoginData().toString());
		}

		String userStartDate = null;
		Bundle userDetails = PropellerSDKStorage.loadUserDetails(sActivity);
		if (userDetails != null) {
			userStartDate = userDetails.getString(PropellerSDKUserDetail.START_DATE.value());
		}
		// "1" when stored user details hold a non-empty start date, otherwise "0".
		launchParams.putString(PropellerSDKParam.USER_PRESENT.value(),
				(TextUtils.isEmpty(userStartDate) ? "0" : "1"));
		String analyticsId = (userDetails != null ? userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()) : null);
		launchParams.putString(PropellerSDKParam.ANALYTICS_ID.value(), analyticsId);
		return launchParams;
	}

	/**
	 * Request challenge counts
	 * Broadcasts the challenge counts
	 *
	 * @see WelnofenAPI#requestChallengeCounts(Context, List, RequestCallback)
	 */
	public void syncChallengeCounts() {
		if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
			List<String> tournamentList = new ArrayList<String>();
			tournamentList.add("0");

			if (!requestChallengeCounts(tournamentList)) {
				broadcastChallengeCount(getChallengeCounts());
			}
		}
	}

	/**
	 * Request tournament info
	 * Broadcasts the tournament info
	 *
	 * @see WelnofenAPI#requestTournamentInfo(Context, RequestCallback)
	 */
	public void syncTournamentInfo() {
		// Does nothing when offline. When the request is not issued, the stored tournament that
		// ends soonest is broadcast at once; otherwise the callback stores fresh data and then
		// broadcasts.
		if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
			if (!requestTournamentInfo(true)) {
				broadcastTournamentInfo(getTournamentInfo());
			}
		}
	}

	/**
	 * Starts a virtual goods server session
	 * the virtual goods are sent out in a broadcast
	 * an implementer should call acknowledgeVirtualGoods to continue communication with the server
	 *
	 * @return true if the session start was requested
	 */
	public boolean syncVirtualGoods() {
		// Re-initializes the transaction API with this object as its listener on each call. It
		// starts a connection on the UI thread only when no virtual goods session is active, and
		// returns true only in that case.
		boolean result = false;
		PropellerSDKUtil.log(LogLevel.DEBUG, "syncVirtualGoods");

		if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
			WelnofenTransactionAPI.init(sActivity, this, mGameId, mGameSecret);

			if (!WelnofenTransactionAPI.instance().vgServerActive()) {
				sActivity.runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								requestVirtualGoods();
							}
						});
				result = true;
			}
		}

		return result;
	}

	/**
	 * Acknowledges the consumption of a virtual good, that is the virtual good SKU
	 * should be provisioned within the game
	 *
	 * Acknowledgements should be received for all broadcasted virtual goods
	 *
	 * @param transactionId
	 * 	Required, this is the transactionId identifying the broadcasted virtual good referenced
	 * @param consumed
	 * 	Required, the virtual good is provisioned on the target device
	 * @return
	 * 	true if the ack is sent, false if it is skipped
	 */
	public boolean acknowledgeVirtualGoods(final String transactionId, final boolean consumed) {
		// Returns true only when online, a session is active and the given id equals the session's
		// non-empty transaction id; the acknowledgement itself is sent on the UI thread.
		boolean result = false;

		if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
			WelnofenTransactionAPI.init(sActivity, this, mGameId, mGameSecret);

			if (WelnofenTransactionAPI.instance().vgServerActive()) {
				String vgTransactionID = WelnofenTransactionAPI.instance().vgServerTransactionID();
				if (!TextUtils.isEmpty(vgTransactionID) && !TextUtils.isEmpty(transactionId) &&
						transactionId.equals(vgTransactionID)) {
					sActivity.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									ackVirtualGoods(transactionId, consumed);
								}
							});
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Empty input counts as success, JSON containing a "failed" key counts as failure, and text
	 * that is not valid JSON also counts as failure.
	 */
	private boolean hasSocialActionFailed(String result) {
		boolean failed = false;

		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject resultJSON = new JSONObject(result);
				failed = resultJSON.has("failed");
			}
			catch (JSONException jsonException) {
				PropellerSDKUtil.log(LogLevel.WARN, jsonException,
						"Problem validating social action failure: " + result);
				failed = true;
			}
		}

		return failed;
	}

	/**
	 * Notifies the SDK that the current social login has been completed
	 *
	 * @param socialData
	 *            The social data JSON that was fetched
	 * @return true if the current social data was successfully handled
	 */
	boolean sdkSocialLoginCompleted(String socialData) {
		// Package-private overload taking JSON text; null input leaves the result false but still
		// resumes a pending launch.
		boolean result = false;

		if (socialData != null) {
			if (hasSocialActionFailed(socialData)) {
				PropellerSDKUtil.log(LogLevel.WARN, "Social login failed: " + socialData);
			}
			else if (!setSocialLoginData(socialData)) {
				PropellerSDKUtil.log(LogLevel.WARN, "Unable to store the social login data: " + socialData);
			}
			else {
				result = true;
			}
		}

		// sdkSocialActionCompleted is evaluated first, so a pending launch is resumed even when
		// the login data was rejected; the return value is true only if both succeeded.
		return (sdkSocialActionCompleted() && result);
	}

	/**
	 * Notifies the SDK that the current social login has been completed
	 * The Map is converted to JSON and passed to the main {@link #sdkSocialLoginCompleted(String)}
	 *
	 * @param socialData
	 *            The social data Map that was fetched
	 * @return true if the current social data was successfully handled
	 */
	public boolean sdkSocialLoginCompleted(Map<String, Object> socialData) {
		boolean result = false;

		// Any non-null map counts as the host being logged in, and this flag then appears in the
		// host login data sent at launch.
		sHasHostLoggedIn = (socialData != null);

		try {
			// If encoding throws, the JSON overload is not called, so the data is not stored and
			// any pending launch stays pending.
			JSONObject socialDataJSON = JSONHelper.toJSONObject(socialData);
			String jsonString = null;

			if (socialDataJSON != null) {
				jsonString = socialDataJSON.toString();
			}

			PropellerSDKUtil.log(LogLevel.VERBOSE, jsonString);
			result = sdkSocialLoginCompleted(jsonString);
		}
		catch (JSONException jsonException) {
			PropellerSDKUtil.log(LogLevel.WARN, jsonException,
					"Problem encoding Map into JSON");
		}

		return result;
	}

	/**
	 * Notifies the SDK that the current social invite has been sent
	 *
	 * @return true if the pending action was resumed
	 */
	public boolean sdkSocialInviteCompleted() {
		return sdkSocialActionCompleted();
	}

	/**
	 * Notifies the SDK that the current social share has been sent
	 *
	 * @return true if the pending action was resumed
	 */
	public boolean sdkSocialShareCompleted() {
		return sdkSocialActionCompleted();
	}

	/**
	 * The pending flag and listener are cleared before launching so a second completion call
	 * cannot reopen the SDK. Without a pending launch it returns false.
	 */
	private boolean sdkSocialActionCompleted() {
		boolean result = false;

		if (mDelayedLaunch) {
			PropellerSDKListener listener = mDelayedLaunchListener;
			mDelayedLaunch = false;
			mDelayedLaunchListener = null;

			result = launch(PropellerSDKAction.LAUNCH, null, listener);
		}

		return result;
	}

	/**
	 * This method should be called from the {@link Activity#onCreate(Bundle)} method
	 *
	 * @param activity
	 *            the calling Activity
	 * @see Activity#onCreate(Bundle savedInstanceState)
	 */
	public static void onCreate(Activity activity) {
		// Records the Activity first, because the two calls that follow and every later SDK call
		// depend on it.
		setActivity(activity);
		PropellerSDKUtil.clearNotifications(activity);
		PropellerSDKStorage.storeApplicationData(activity);
	}

	/**
	 * This method should be called from the {@link Activity#onActivityResult(int, int, Intent)} method
	 *
	 * @param activity
	 *            the calling Activity
	 * @param requestCode
	 *            the request code
	 * @param resultCode
	 *            the result code
	 * @param data
	 *            the Intent
	 * @see Activity#onActivityResult(int, int, Intent)
	 */
	public static void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
		setActivity(activity);

		PropellerSDK instance = instance();
		if (instance != null) {
			// Replies with other request codes and cancelled replies are ignored. A reply without
			// data is reported at once; otherwise it is kept for onResume.
			if (requestCode == 123456 && resultCode != Activity.RESULT_CANCELED) {
				if (data == null) {
					instance.reportSdkFailed(activity,
							"Missing or undefined expected Intent");
				}
				else {
					// The result is delivered from onResume
					instance.mResultData = data;
				}
			}
		}
	}

	/**
	 * This method should be called from the {@link Activity#onResume()} method
	 *
	 * @param activity
	 *            the calling Activity
	 * @see Activity#onResume()
	 */
	public static void onResume(Activity activity) {
		// Sends the resume analytics event when onPause marked a trip to the background, then
		// dispatches a stored SDK result at most once.
		setActivity(activity);

		PropellerSDK instance = instance();
		if (instance != null) {
			if (sApplicationHasResumedFromBackground) {
				sApplicationHasResumedFromBackground = false;
				if (instance.shouldSendAnalytics()) {
					Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
					properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
					instance.sendAnalytics("App run", properties);
				}
			}

			if (instance.mResultData != null) {
				Intent resultData = instance.mResultData;
				// Cleared before dispatch so a later onResume cannot deliver the same result
				// twice.
				instance.mResultData = null;

				String applicationPackage = activity.getApplicationContext().getPackageName();
				String intentExtraKey = applicationPackage + ".intent_extra_psdk_result";
				// The result is a Parcelable stored under the package-prefixed result key; a
				// missing extra or a missing state is reported as an SDK failure.
				PropellerSDKResult result = resultData.getParcelableExtra(intentExtraKey);

				if (result == null) {
					instance.reportSdkFailed(activity,
							"Missing or undefined Intent extra " + intentExtraKey);
				}
				else {
					PropellerSDKResult.State resultState = result.getState();
					if (resultState == null) {
						instance.reportSdkFailed(activity,
								"Result state is not set");
					}
					else {
						// Only SUCCESS and FAILED lead to handling; any other state is dropped
						// silently.
						switch (resultState) {
							case SUCCESS:
								instance.handleActivityResultSuccess(activity, result);
								break;
							case FAILED:
								instance.handleActivityResultFailed(activity, result);
								break;
							default:
								break;
						}

						if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
							PropellerSDKUtil.dumpMemoryInfo(true);
						}
					}
				}
			}
		}
	}

	public static void onPause(Activity activity) {
		setActivity(activity);

		PropellerSDK instance = instance();
		if (instance != null) {
			// The first pause after a launch is caused by the SDK activity and is only consumed
			// here. Other pauses mark the app as backgrounded unless the Activity is finishing,
			// for example when the user leaves with the home button.
			if (sIsStartingPropellerSDKActivity) {
				sIsStartingPropellerSDKActivity = false;
			}
			else {
				sApplicationHasResumedFromBackground = !activity.isFinishing();
			}
		}
	}

	/**
	 * Posts a system notification from a push intent. The payload extra must be JSON with the
	 * expected id, push must be enabled and the aps object must be present; it returns true only
	 * when the notification was posted.
	 */
	public static boolean handleGCMNotification(Context context, Intent intent, Intent launchIntent) {
		boolean result = false;

		if (context != null && intent != null) {
			String messagePayload = intent.getStringExtra(NotificationKey.PAYLOAD);
			if (TextUtils.isEmpty(messagePayload)) {
				PropellerSDKUtil.log(LogLevel.WARN, "GCM notification playload content is missing or invalid");
			}
			else {
				JSONObject payload = null;
				try {
					payload = new JSONObject(messagePayload);
				}
				catch (JSONException jsonException) {
					PropellerSDKUtil.log(LogLevel.WARN, jsonException,
							"Problem parsing the GCM notification playload");
					// A payload that is not valid JSON stops processing with false, before any
					// other check.
					return false;
				}

				String welnofenId = payload.optString("welnofenId");
				if (validateNotification(context, intent, welnofenId)) {
					if (PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.PUSH)) {
						// APNS compatibility keys
						String ticker = null;
						// ticker and title start as null so customData can supply them; ticker
						// then falls back to the alert text and title to the application label.
						String title = null;

						JSONObject aps = payload.optJSONObject(NotificationKey.APS);
						if (aps == null) {
							PropellerSDKUtil.log(LogLevel.WARN, "GCM notification aps content is missing or invalid");
						}
						else {
							String text = aps.optString("alert", null);
							// A missing badge gives 0, and a missing alert gives a null text.
							int number = aps.optInt("badge", 0);

							// GCM keys
							String customDataString = intent.getStringExtra(NotificationKey.CUSTOM_DATA);
							// The customData extra is read from the intent itself rather than from
							// the payload, and invalid JSON there also returns false.
							if (!TextUtils.isEmpty(customDataString)) {
								JSONObject customData = null;
								try {
									customData = new JSONObject(customDataString);
								}
								catch (JSONException jsonException) {
									PropellerSDKUtil.log(LogLevel.WARN, jsonException,
											"Problem parsing the GCM notification custom data");
									return false;
								}

								ticker = customData.optString(NotificationKey.TICKER, ticker);
								title = customData.optString(NotificationKey.TITLE, title);
							}

							if (ticker == null) {
								ticker = text;
							}

							if (title == null) {
								title = PropellerSDKUtil.getApplicationLabel(context);
							}

							// Guarantees the launch intent carries an extras bundle, even an empty
							// one. NEW_TASK is added because the notification can be opened
							// without an Activity to start from.
							if (launchIntent != null) {
								if (launchIntent.getExtras() == null) {
									Bundle bundle = new Bundle();
									launchIntent.putExtras(bundle);
								}
								launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}

							if (PropellerSDKUtil.postNotification(
									context, launchIntent, PropellerSDKUtil.getNotificationSmallIconResId(context),
									ticker, PropellerSDKUtil.getNotificationLargeIconBitmap(context),
									title, text, number)) {
								result = true;
							}
							else {
								PropellerSDKUtil.log(LogLevel.WARN, "Problem posting the GCM notification message");
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same flow as for push, but the id, ticker, title, text and number come straight from intent
	 * extras, and the LOCAL type must be enabled.
	 */
	public static boolean handleLocalNotification(Context context, Intent intent, Intent launchIntent) {
		boolean result = false;

		if (context != null && intent != null) {
			String welnofenId = intent.getStringExtra("welnofenId");
			if (validateNotification(context, intent, welnofenId)) {
				if (PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.LOCAL)) {
					if (PropellerSDKUtil.postNotification(
							context, launchIntent, PropellerSDKUtil.getNotificationSmallIconResId(context),
							intent.getStringExtra("ticker"), PropellerSDKUtil.getNotificationLargeIconBitmap(context),
							intent.getStringExtra("title"), intent.getStringExtra("text"),
							intent.getIntExtra("number", 0))) {
						result = true;
					}
					else {
						PropellerSDKUtil.log(LogLevel.WARN, "Problem posting the local notification");
					}
				}
			}
		}

		return result;
	}

	public static boolean handleNotification(Bundle data, boolean newLaunch) {
		return false;
	}

	/**
	 * Returns false for a missing or mismatched id, and also when the util helper reports the
	 * application as running, so notifications are posted only in that other case; debug builds
	 * then log the extras.
	 */
	private static boolean validateNotification(Context context, Intent intent, String welnofenId) {
		boolean result = false;

		if (welnofenId == null) {
			PropellerSDKUtil.log(LogLevel.WARN, "Notification ID is missing");
		}
		else if (!welnofenId.equals(NotificationId.SDK)) {
			PropellerSDKUtil.log(LogLevel.WARN, "Notification ID is invalid");
		}
		else if (PropellerSDKUtil.isApplicationRunning(context, true)) {
			if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
				PropellerSDKUtil.log(LogLevel.DEBUG, "Notification: " + intent.getExtras().toString());
			}
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * A missing or null social key yields an empty manager. A null provider is passed on as null,
	 * a missing cap array gives an empty set and null capability entries are skipped. A
	 * JSONException stops parsing, but providers added before it stay.
	 */
	private static PropellerSDKSocialProviderManager parseSocialProviderManager(String jsonString) {
		PropellerSDKSocialProviderManager socialProviderManager = new PropellerSDKSocialProviderManager();

		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject auxDataJSON = new JSONObject(jsonString);

				if (!auxDataJSON.isNull("social")) {
					JSONArray providersJSON = auxDataJSON.getJSONArray("social");
					int numProviders = providersJSON.length();

					for (int providerIndex = 0; providerIndex < numProviders; providerIndex++) {
						JSONObject providerJSON = providersJSON.getJSONObject(providerIndex);

						String provider = (providerJSON.isNull("provider") ? null : providerJSON.getString("provider"));

						JSONArray capabilitiesJSON = (providerJSON.isNull("cap") ? new JSONArray() : providerJSON.getJSONArray("cap"));
						Set<String> capabilities = new HashSet<String>();
						int numCapabilities = capabilitiesJSON.length();
						for (int capabilityIndex = 0; capabilityIndex < numCapabilities; capabilityIndex++) {
							String capability = (capabilitiesJSON.isNull(capabilityIndex) ? null : capabilitiesJSON.getString(capabilityIndex));
							if (capability != null) {
								capabilities.add(capability);
							}
						}

						socialProviderManager.add(provider, capabilities);
					}
				}
			}
			catch (JSONException jsonException) {
				PropellerSDKUtil.log(LogLevel.WARN, jsonException,
						"Problem parsing social provider data");
			}
		}

		return socialProviderManager;
	}

	/**
	 * Clears any pending launch, then asks for a prompt only when social login is offered and the
	 * stored login data is invalid. A stored user type that is present and not "harvest" skips the
	 * prompt; a missing type or missing user details allow it.
	 */
	private boolean validateDelayedLaunch(Context context) {
		boolean result = false;

		mDelayedLaunch = false;
		mDelayedLaunchListener = null;

		if (hasSocialLogin()) {
			String socialLoginInfo = PropellerSDKStorage.loadSocialLoginData(context);

			if (!validateSocialLoginData(socialLoginInfo)) {
				Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
				if (userDetails != null) {
					String type = userDetails.getString(PropellerSDKUserDetail.TYPE.value());
					if (type != null && !type.equals("harvest")) {
						return result;
					}
				}

				result = true;
			}
		}

		return result;
	}

	/**
	 * Valid only when the JSON parses and provider, id, token and email are all present, not null
	 * and not empty; the first failing key is logged with the data and ends the check.
	 */
	static boolean validateSocialLoginData(String socialData) {
		boolean result = false;

		if (TextUtils.isEmpty(socialData)) {
			PropellerSDKUtil.log(LogLevel.WARN, "Social login data is undefined");
		}
		else {
			try {
				JSONObject socialDataJSON = new JSONObject(socialData);

				PropellerSDKSocialParam[] requiredParameters = {
						PropellerSDKSocialParam.PROVIDER,
						PropellerSDKSocialParam.ID,
						PropellerSDKSocialParam.TOKEN,
						PropellerSDKSocialParam.EMAIL
				};

				for (PropellerSDKSocialParam requiredParameter : requiredParameters) {
					String parameterKey = requiredParameter.value();

					if (socialDataJSON.isNull(parameterKey)) {
						PropellerSDKUtil.log(LogLevel.WARN, "Missing expected required parameter " + parameterKey + " in data " + socialData);
						return result;
					}

					String parameterValue = socialDataJSON.getString(parameterKey);
					if (TextUtils.isEmpty(parameterValue)) {
						PropellerSDKUtil.log(LogLevel.WARN, "Empty value for parameter " + parameterKey + " in data " + socialData);
						return result;
					}
				}

				result = true;
			}
			catch (JSONException jsonException) {
				PropellerSDKUtil.log(LogLevel.WARN, "Problem validating the social login data " + socialData);
			}
		}

		return result;
	}

	/**
	 * Refreshes both loading screen images using the URLs from dynamic data; an empty URL is
	 * skipped.
	 */
	private void updateCachedImages(Context context) {
		updateCachedImage(context,
				PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.key(),
				(String)PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.value(context));
		updateCachedImage(context,
				PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key(),
				(String)PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.value(context));
	}

	/**
	 * Caches a remote image under the given key, comparing file names only: a URL ending in
	 * /images/splash2.png gives the remote name splash2.png. If the cached file already has that
	 * name nothing is downloaded.
	 */
	private void updateCachedImage(final Context context, final String imageCacheKey, String imageUrlString) {
		if (!TextUtils.isEmpty(imageUrlString)) {
			// Extract the filename
			String[] imageUrlStringParts = TextUtils.split(imageUrlString, "/");
			if (imageUrlStringParts.length != 0) {
				String remoteFilename = imageUrlStringParts[imageUrlStringParts.length - 1];

				final Bundle cachedImageData = PropellerSDKStorage.loadCachedImageData(context);
				// When no cached image data bundle exists yet, nothing is downloaded.
				if (cachedImageData != null) {
					final String localFilepath = cachedImageData.getString(imageCacheKey);
					if (localFilepath != null) {
						File file = new File(localFilepath);
						if (file.exists() && file.isFile()) {
							// Check if filename has been modified and
							// only update if necessary
							String localFilename = file.getName();
							if (localFilename.equals(remoteFilename)) {
								return;
							}
						}
						else {
							// A stored path whose file is gone is removed from the cache data
							// before the new download starts.
							cachedImageData.remove(imageCacheKey);
							PropellerSDKStorage.storeCachedImageData(context, cachedImageData);
						}
					}

					PropellerSDKDownloader.PropellerSDKDownloaderListener listener = new PropellerSDKDownloader.PropellerSDKDownloaderListener() {
						@Override
						public void onCompleted(PropellerSDKDownloader.PropellerSDKDownloaderItem... items) {
							if (items != null && items.length != 0) {
								PropellerSDKDownloader.PropellerSDKDownloaderItem item = items[0];

								if (!item.completed()) {
									PropellerSDKUtil.log(LogLevel.WARN, "Problem downloading image to cache");
									// A failed download deletes its partial file and leaves the
									// cache entry untouched.
									if (!item.destinationFile().delete()) {
										PropellerSDKUtil.log(LogLevel.WARN, "Problem cleaning up cached image partial");
									}
								}
								else {
									// On success the new absolute path is stored before the
									// previous file is deleted, so the cache entry always names a
									// file that has been fully downloaded.
									cachedImageData.putString(imageCacheKey, item.destinationFile().getAbsolutePath());
									PropellerSDKStorage.storeCachedImageData(context, cachedImageData);

									if (localFilepath != null) {
										File localFile = new File(localFilepath);
										if (!localFile.delete()) {
											PropellerSDKUtil.log(LogLevel.WARN, "Problem cleaning up previous cached image");
										}
									}
								}
							}
						}
					};

					PropellerSDKUtil.downloadFile(context, imageUrlString, null, remoteFilename, listener);
				}
			}
		}
	}

	/**
	 * Normalizes the start date and stores the bundle, returning the storage result; null input
	 * returns false.
	 */
	boolean updateUserDetails(Bundle userDetails) {
		boolean result = false;

		if (userDetails != null) {
			String userStartDateString = userDetails.getString(PropellerSDKUserDetail.START_DATE.value());

			if (!TextUtils.isEmpty(userStartDateString)) {
				Date userStartDate = null;

				// A digits-only start date is read as epoch milliseconds; any other text must
				// match the T and Z input pattern. Either way it is rewritten in the output
				// pattern, and a date that cannot be parsed is kept as received.
				if (TextUtils.isDigitsOnly(userStartDateString)) {
					try {
						long userStartDateMillis = Long.parseLong(userStartDateString);
						userStartDate = new Date(userStartDateMillis);
					}
					catch (NumberFormatException numberFormatException) {
						PropellerSDKUtil.log(LogLevel.WARN, numberFormatException,
								"Problem parsing the user start date timestamp");
					}
				}
				else {
					try {
						userStartDate = TimestampFormat.DATETIME_INPUT_FORMAT.parse(userStartDateString);
					}
					catch (ParseException parseException) {
						PropellerSDKUtil.log(LogLevel.WARN, parseException,
								"Problem parsing the user start date");
					}
				}

				if (userStartDate != null) {
					userDetails.putString(PropellerSDKUserDetail.START_DATE.value(),
							TimestampFormat.DATETIME_OUTPUT_FORMAT.format(userStartDate));
				}
			}

			// An empty bundle represents a cleared user, so the cached challenge count goes back
			// to zero.
			if (userDetails.isEmpty()) {
				// Reset the challenge count for a cleared user
				mChallengeCount = 0;
			}

			result = PropellerSDKStorage.storeUserDetails(sActivity, userDetails);
		}

		return result;
	}

	boolean hasSocialLogin() {
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.LOGIN.value());
	}

	boolean hasSocialInvite() {
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.INVITE.value());
	}

	boolean hasSocialShare() {
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.SHARE.value());
	}

	/**
	 * Package-private entry that asks the listener of the most recent launch to log in.
	 */
	boolean socialLogin(boolean allowCache) {
		return socialLogin(allowCache, mListener);
	}

	/**
	 * Asks the host to perform a social login. A true answer means the host will report back, so a
	 * pending launch is recorded to reopen the SDK afterwards.
	 */
	private boolean socialLogin(boolean allowCache, PropellerSDKListener listener) {
		boolean result = false;

		if (hasSocialLogin()) {
			if (listener != null) {
				result = listener.sdkSocialLogin(allowCache);
				if (result) {
					mDelayedLaunch = true;
					mDelayedLaunchListener = listener;
				}
			}
		}

		return result;
	}

	/**
	 * Same pattern for invites: a true answer from the host records a pending relaunch through
	 * mListener.
	 */
	boolean socialInvite(Map<String, Object> inviteData) {
		boolean result = false;

		if (hasSocialInvite()) {
			if (mListener != null) {
				result = mListener.sdkSocialInvite(inviteData);
				if (result) {
					mDelayedLaunch = true;
					mDelayedLaunchListener = mListener;
				}
			}
		}

		return result;
	}

	/**
	 * Same pattern for shares: a true answer from the host records a pending relaunch through
	 * mListener.
	 */
	boolean socialShare(Map<String, Object> shareData) {
		boolean result = false;

		if (hasSocialShare()) {
			if (mListener != null) {
				result = mListener.sdkSocialShare(shareData);
				if (result) {
					mDelayedLaunch = true;
					mDelayedLaunchListener = mListener;
				}
			}
		}

		return result;
	}

	/**
	 * This and the following sdkOn methods forward each lifecycle event unchanged to mListener,
	 * the listener of the most recent launch, and do nothing when it is null.
	 */
	@SuppressWarnings("UnusedParameters")
	void sdkOnCreate(Context context, Bundle savedInstanceState) {
		if (mListener != null) {
			mListener.sdkOnCreate(context, savedInstanceState);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnRestart(Context context) {
		if (mListener != null) {
			mListener.sdkOnRestart(context);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnStart(Context context) {
		if (mListener != null) {
			mListener.sdkOnStart(context);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
		if (mListener != null) {
			mListener.sdkOnRestoreInstanceState(context, savedInstanceState);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		if (mListener != null) {
			mListener.sdkOnActivityResult(context, requestCode, resultCode, data);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnResume(Context context) {
		if (mListener != null) {
			mListener.sdkOnResume(context);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnPause(Context context) {
		if (mListener != null) {
			mListener.sdkOnPause(context);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnSaveInstanceState(Context context, Bundle outState) {
		if (mListener != null) {
			mListener.sdkOnSaveInstanceState(context, outState);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnStop(Context context) {
		if (mListener != null) {
			mListener.sdkOnStop(context);
		}
	}

	@SuppressWarnings("UnusedParameters")
	void sdkOnDestroy(Context context) {
		if (mListener != null) {
			mListener.sdkOnDestroy(context);
		}
	}

	/**
	 * Null until an environment is chosen by useSandbox, useDebugServers or initialize.
	 */
	static PropellerSDKEnvironment getEnvironment() {
		return sEnvironment;
	}

	/**
	 * Scans the manifest's receivers for the first class assignable to the default local
	 * notification receiver, which matches the default class itself when it is declared. It falls
	 * back to the default class when none matches or the package lookup fails.
	 */
	private static Class<?> getLocalNotificationReceiverClass(Context context) {
		if (sLocalNotificationReceiverClass == null) {
			Class<?> broadcastReceiverClass = PropellerSDKLocalNotificationReceiver.class;

			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = null;

			try {
				packageInfo = packageManager.getPackageInfo(
						context.getPackageName(), PackageManager.GET_RECEIVERS);
			}
			catch (PackageManager.NameNotFoundException nameNotFoundException) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, nameNotFoundException,
						"Unable to retrieve package receivers");
			}

			if (packageInfo != null && packageInfo.receivers != null) {
				for (ActivityInfo activityInfo : packageInfo.receivers) {
					Class<?> receiverClass = null;
					try {
						receiverClass = Class.forName(activityInfo.name);
					}
					catch (ClassNotFoundException classNotFoundException) {
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, classNotFoundException,
								"Invalid receiver class " + activityInfo.name);
						// A declared receiver that cannot be loaded is logged and skipped so the
						// scan continues with the rest.
						continue;
					}

					if (broadcastReceiverClass.isAssignableFrom(receiverClass)) {
						broadcastReceiverClass = receiverClass;
						break;
					}
				}
			}

			sLocalNotificationReceiverClass = broadcastReceiverClass;
		}

		return sLocalNotificationReceiverClass;
	}

	/**
	 * Reads the SDK action string from the result data and maps it to an action. Empty data, a
	 * missing action or an unknown action is reported and yields null.
	 */
	private PropellerSDKAction getResultAction(Context context, Bundle resultData) {
		PropellerSDKAction resultAction = null;

		if (resultData == null || resultData.isEmpty()) {
			reportSdkFailed(context,
					"Missing expected result data");
		}
		else {
			String actionParam = PropellerSDKParam.SDK_ACTION.value();
			String resultType = resultData.getString(actionParam);
			if (TextUtils.isEmpty(resultType)) {
				reportSdkFailed(context,
						"Missing expected result data type " + actionParam);
			}
			else {
				// On success the action key is removed, so the remaining bundle holds only that
				// action's data.
				resultAction = PropellerSDKAction.findByValue(resultType);
				if (resultAction == null) {
					reportSdkFailed(context,
							"Invalid or unhandled result data action");

				}
				else {
					// Remove the action type so the rest of the data maps directly
					resultData.remove(actionParam);
				}
			}
		}

		return resultAction;
	}

	/**
	 * Dispatches a successful result by action: LOGOUT and DISMISS end with exit, RESPOND delivers
	 * a match, and the social actions ask the host for login, invite or share.
	 */
	private void handleActivityResultSuccess(Context context, PropellerSDKResult result) {
		Bundle resultData = result.getData();

		PropellerSDKAction resultAction = getResultAction(context, resultData);
		if (resultAction != null) {
			switch (resultAction) {
				case LOGOUT:
				case DISMISS:
					handleSdkCompletedWithExit(context);
					break;
				case RESPOND:
					handleSdkCompletedWithMatch(context, resultData);
					break;
				case SOCIAL_LOGIN:
					handleSdkSocialLogin(resultData);
					break;
				case SOCIAL_INVITE:
					handleSdkSocialPost(resultData, PropellerSDKSocialAction.INVITE);
					break;
				case SOCIAL_SHARE:
					handleSdkSocialPost(resultData, PropellerSDKSocialAction.SHARE);
					break;
				default:
					reportSdkFailed(context,
							"Invalid or unhandled success result (" + resultAction.name() + ")");
					break;
			}
		}
	}

	private void handleActivityResultFailed(Context context, PropellerSDKResult result) {
		Bundle resultData = result.getData();
		String failedMessage = result.getMessage();

		// With no data the failure message goes straight to the listener; with data the action
		// must be FAILED or the result is reported as unhandled.
		if (resultData == null) {
			handleSdkFailed(context, failedMessage, resultData);
		}
		else {
			PropellerSDKAction resultAction = getResultAction(context, resultData);
			if (resultAction != null) {
				switch (resultAction) {
					case FAILED:
						handleSdkFailed(context, failedMessage, resultData);
						break;
					default:
						reportSdkFailed(context,
								"Invalid or unhandled failed result (" + resultAction.name() + ")");
						break;
				}
			}
		}
	}

	private void handleSdkCompletedWithExit(Context context) {
		if (mListener != null) {
			mListener.sdkCompletedWithExit();
		}
	}

	/**
	 * Converts the result bundle to a map and replaces the raw paramsJSON string with a parsed
	 * params map; params is always present, though it is empty when there was no JSON.
	 */
	private void handleSdkCompletedWithMatch(Context context, Bundle result) {
		if (result == null) {
			reportSdkFailed(context,
					"Missing expected match result");
		}
		else {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			try {
				resultMap.putAll(PropellerSDKUtil.toMap(result));
			}
			catch (IllegalArgumentException illegalArgumentException) {
				PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
						"Problem converting sdk match result data bundle to a map");
			}

			Map<String, Object> params = new HashMap<String, Object>();
			resultMap.put("params", params);

			// Removed so the listener sees the parsed map instead of the raw JSON; a missing entry
			// gives a null string.
			String paramsJSON = (String)resultMap.remove("paramsJSON");
			JSONObject jsonObject = JSONHelper.parseJSONObject(paramsJSON);

			if (jsonObject != null) {
				try {
					params.putAll(JSONHelper.toMap(jsonObject));
				}
				catch (JSONException jsonException) {
					PropellerSDKUtil.log(LogLevel.WARN, jsonException,
							"Problem parsing sdk match result params JSON to a map");
				}

				// A string round is converted to an int: paramsJSON {"round":"3"} produces params
				// {round=3}.
				Object round = params.get("round");
				if (round instanceof String) {
					int roundInt = Integer.valueOf((String)round);
					params.put("round", roundInt);
				}
			}

			if (mListener != null) {
				mListener.sdkCompletedWithMatch(resultMap);
			}
		}
	}

	/**
	 * Passes the message and the converted data to the listener; in DEFAULT debug mode an alert
	 * dialog also shows the message, so the context must be able to host a dialog.
	 */
	private void handleSdkFailed(Context context, String errorMessage, Bundle data) {
		Map<String, Object> dataMap = null;
		try {
			dataMap = PropellerSDKUtil.toMap(data);
		}
		catch (IllegalArgumentException illegalArgumentException) {
			PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
					"Problem converting sdk failure data bundle to a map");
		}

		if (mListener != null) {
			mListener.sdkFailed(errorMessage, dataMap);
		}

		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
			AlertDialog.Builder builder = new Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("Propeller SDK Failure");
			builder.setMessage(errorMessage);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(true);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * The allow cache value must be recognized by the util helper as true or false text; a missing
	 * or unrecognized value is logged and nothing is requested.
	 */
	private boolean handleSdkSocialLogin(Bundle result) {
		boolean handled = false;

		String queryAllowCache = PropellerSDKParam.ALLOW_CACHE.value();
		String allowCacheString = result.getString(queryAllowCache);

		if (allowCacheString == null) {
			PropellerSDKUtil.log(LogLevel.ERROR,
					"Missing expected query parameter " + queryAllowCache);
		}
		else if (!(PropellerSDKUtil.isFalse(allowCacheString) || PropellerSDKUtil.isTrue(allowCacheString))) {
			PropellerSDKUtil.log(LogLevel.ERROR,
					"Invalid value for " + queryAllowCache + ": " + allowCacheString);
		}
		else {
			boolean allowCache = PropellerSDKUtil.isTrue(allowCacheString);
			handled = socialLogin(allowCache);
		}

		return handled;
	}

	/**
	 * Copies the remaining string-valued entries into the post data. Entries holding another type
	 * are dropped, because getString returns null for them.
	 */
	private boolean handleSdkSocialPost(Bundle result, PropellerSDKSocialAction socialAction) {
		boolean handled = false;

		Map<String, Object> postData = new HashMap<String, Object>();
		for (String key : result.keySet()) {
			if (key != null && !key.equals(PropellerSDKParam.SDK_ACTION.value())) {
				String value = result.getString(key);
				if (value != null) {
					postData.put(key, value);
				}
			}
		}

		if (postData.isEmpty()) {
			PropellerSDKUtil.log(LogLevel.ERROR, "Missing social post details");
		}
		else {
			switch (socialAction) {
				case INVITE:
					handled = socialInvite(postData);
					break;
				case SHARE:
					handled = socialShare(postData);
					break;
				default:
					PropellerSDKUtil.log(LogLevel.ERROR, "Social action is not a 'post' type: " + socialAction.value());
					break;
			}
		}

		return handled;
	}

	private void reportSdkFailed(Context context, String errorMessage) {
		// Logs the message at ERROR, then passes the formatted message to handleSdkFailed with no
		// data, so the listener's sdkFailed receives it.
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, errorMessage, 1);
		handleSdkFailed(context,
				PropellerSDKUtil.getLogString(errorMessage, 1),
				null);
	}

	/**
	 * Static; does nothing until both sActivity and sInstance exist. acquire blocks the calling
	 * thread until the previous request's callback releases the permit, and an interruption
	 * returns false without sending anything.
	 */
	private static boolean requestUserInfo() {
		boolean result = false;

		if (sActivity != null && sInstance != null) {
			try {
				sRequestUserInfoSemaphore.acquire();
			}
			catch (InterruptedException interruptedException) {
				PropellerSDKUtil.log(LogLevel.ERROR, interruptedException,
						"Waiting for semaphore release was interrupted");
				return result;
			}

			WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
				@Override
				public void onCompleted(Map<String, Object> result) {
					super.onCompleted(result);

					// The permit is released before the result is processed, so a request started
					// from inside the processing below cannot wait on itself.
					sRequestUserInfoSemaphore.release();

					// While the SDK activity is showing, the result is dropped so the stored user
					// details stay as they were.
					if (hasLaunched()) {
						PropellerSDKUtil.log(LogLevel.DEBUG, "SDK active ... user info request result ignored");
					}
					else {
						@SuppressWarnings("unchecked")
						Map<String, Object> resultMap = (Map<String, Object>)result.get(WelnofenAPI.DataField.RESULT.value());
						@SuppressWarnings("unchecked")
						Map<String, Object> userMap = (Map<String, Object>)resultMap.get(WelnofenAPI.DataField.USER.value());

						// Each field comes from either the user map or the result map; missing or
						// blank fields are logged and left out, and the bundle is then stored
						// through updateUserDetails, which normalizes the start date.
						Bundle userDetails = new Bundle();
						setUserDetail(userDetails, PropellerSDKUserDetail.ID, userMap, WelnofenAPI.DataField.ID);
						setUserDetail(userDetails, PropellerSDKUserDetail.TOKEN, resultMap, WelnofenAPI.DataField.PLAYER_TOKEN);
						setUserDetail(userDetails, PropellerSDKUserDetail.ANALYTICS_ID, userMap, WelnofenAPI.DataField.ANALYTICS_ID);
						setUserDetail(userDetails, PropellerSDKUserDetail.TYPE, userMap, WelnofenAPI.DataField.USER_TYPE);
						setUserDetail(userDetails, PropellerSDKUserDetail.START_DATE, userMap, WelnofenAPI.DataField.CREATED_AT);
						setUserDetail(userDetails, PropellerSDKUserDetail.AGE, userMap, WelnofenAPI.DataField.DAYS_SINCE_CREATED);
						setUserDetail(userDetails, PropellerSDKUserDetail.COUNTRY, userMap, WelnofenAPI.DataField.COUNTRY_CODE);
						setUserDetail(userDetails, PropellerSDKUserDetail.TESTING_GROUP, userMap, WelnofenAPI.DataField.TESTING_GROUP);
						setUserDetail(userDetails, PropellerSDKUserDetail.ANALYTICS_DIVISOR, userMap, WelnofenAPI.DataField.ANALYTICS_DIVISOR);

						PropellerSDK propellerSdk = PropellerSDK.instance();
						if (propellerSdk == null) {
							PropellerSDKUtil.log(LogLevel.ERROR, "Propeller SDK instance is null");
						}
						else {

							if (!propellerSdk.updateUserDetails(userDetails)) {
								PropellerSDKUtil.log(LogLevel.WARN, "Unable to update user details");
							}
							else {
								PropellerSDKUtil.log(LogLevel.DEBUG, "Logged in user");
							}
						}
					}
				}

				@Override
				public void onError(Map<String, Object> error) {
					super.onError(error);
					sRequestUserInfoSemaphore.release();
				}

				@Override
				public void onNonRecoverableError(Exception error) {
					super.onNonRecoverableError(error);
					sRequestUserInfoSemaphore.release();
				}

				@Override
				public void onFailed(HttpResponse failure) {
					super.onFailed(failure);
					sRequestUserInfoSemaphore.release();
				}

				// A value is stored as its trimmed toString text: an Integer 42 becomes "42",
				// while a value that trims to empty is logged and skipped.
				@SuppressWarnings("SameParameterValue")
				private boolean setUserDetail(Bundle userDetails, PropellerSDKUserDetail userDetail, Map<String, Object> userMap, WelnofenAPI.DataField dataField) {
					boolean result = false;
					Object userDetailsValueObject = userMap.get(dataField.value());
					if (userDetailsValueObject == null) {
						PropellerSDKUtil.log(LogLevel.WARN, "Missing " + dataField.name() + " info field");
					}
					else {
						String userDetailsValue = userDetailsValueObject.toString().trim();
						if (TextUtils.isEmpty(userDetailsValue)) {
							PropellerSDKUtil.log(LogLevel.WARN, "Invalid " + dataField.name() + " info field");
						}
						else {
							userDetails.putString(userDetail.value(), userDetailsValue);
							result = true;
						}
					}
					return result;
				}
			};

			// Sends the device id, the current push token, which may be null, and version "2", the
			// same version reported with token updates.
			result = WelnofenAPI.instance().requestUserInfo(sActivity, PropellerSDKUtil.getUID(sActivity), sNotificationToken, "2", callback);

			// When the request is not sent no callback will run, so the permit is released here to
			// keep later requests from blocking.
			if (!result) {
				sRequestUserInfoSemaphore.release();
			}
		}

		return result;
	}

	/**
	 * Sums the count field of every result entry, for example 2, 0 and 5 give 7, then caches and
	 * broadcasts the total.
	 */
	private boolean requestChallengeCounts(List<String> tournamentList) {
		WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
			@Override
			public void onCompleted(Map<String, Object> result) {
				super.onCompleted(result);

				@SuppressWarnings("unchecked")
				List<Object> resultList = (List<Object>)result.get(WelnofenAPI.DataField.RESULT.value());

				int count = 0;
				for (Object entry : resultList) {
					@SuppressWarnings("unchecked")
					Map<String, Object> entryMap = (Map<String, Object>)entry;

					int entryCount = (Integer)entryMap.get(WelnofenAPI.DataField.COUNT.value());
					PropellerSDKUtil.log(LogLevel.DEBUG, "retrieveChallengeCount of " + entryCount);
					count = count + entryCount;
				}

				final PropellerSDK propellerSDK = PropellerSDK.instance();

				if (propellerSDK == null) {
					PropellerSDKUtil.log(LogLevel.WARN, "Propeller SDK instance is null");
				}
				else {
					propellerSDK.setChallengeCounts(count);
					propellerSDK.broadcastChallengeCount(propellerSDK.getChallengeCounts());
				}
			}
		};

		return WelnofenAPI.instance().requestChallengeCounts(sActivity, tournamentList, callback);
	}

	/**
	 * Filters the server's tournament list for this user, stores the result, schedules local
	 * alarms when enabled and broadcasts the soonest-ending tournament when asked.
	 */
	private boolean requestTournamentInfo(final boolean broadcastResult) {
		WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
			@Override
			public void onCompleted(Map<String, Object> result) {
				super.onCompleted(result);

				if (result == null || result.isEmpty()) {
					PropellerSDKUtil.log(LogLevel.WARN, "Missing tournament info request result");
				}
				else {
					@SuppressWarnings("unchecked")
					List<Object> resultList = (List<Object>)result.get(WelnofenAPI.DataField.RESULT.value());
					if (resultList == null) {
						PropellerSDKUtil.log(LogLevel.WARN, "Missing tournament info result");
					}
					else {
						List<Object> liveFilteredResultList = new ArrayList<Object>();
						List<Bundle> liveNotificationDataList = new ArrayList<Bundle>();

						List<Object> testFilteredResultList = new ArrayList<Object>();
						List<Bundle> testNotificationDataList = new ArrayList<Bundle>();

						// The country comes from the device locale unless stored user details hold
						// a country other than "unknown".
						String countryCode = Locale.getDefault().getCountry();
						String userId = null;

						Bundle userDetails = PropellerSDKStorage.loadUserDetails(sActivity);
						if (userDetails != null) {
							String userCountryCode = userDetails.getString(PropellerSDKUserDetail.COUNTRY.value());
							if (userCountryCode != null && !userCountryCode.equals("unknown")) {
								countryCode = userCountryCode;
							}

							userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
						}
						// An unknown user id becomes an empty string so the comparisons below need
						// no null check; empty targets are skipped, so an empty id never matches.
						if (userId == null) {
							userId = "";
						}

						PropellerSDK propellerSDK = PropellerSDK.instance();
						if (propellerSDK == null) {
							PropellerSDKUtil.log(LogLevel.WARN, "Propeller SDK instance is null");
						}
						else {
							for (Object resultEntry : resultList) {
								@SuppressWarnings("unchecked")
								Map<String, Object> resultEntryMap = (Map<String, Object>)resultEntry;
								boolean test = false;

								// Countries filtering
								String key = WelnofenAPI.DataField.COUNTRIES.value();
								@SuppressWarnings("unchecked")
								List<Object> countries = (List<Object>)resultEntryMap.get(key);
								// Entries without countries are test tournaments aimed at a user
								// id list. An entry with neither field, or with a list of the
								// wrong type, is skipped, as is one that does not name this user.
								if (countries == null || countries.isEmpty()) {
									key = WelnofenAPI.DataField.USER_ID_LIST.value();
									if (!resultEntryMap.containsKey(key)) {
										PropellerSDKUtil.log(LogLevel.WARN, "Missing expected test tournament targets");
										continue;
									}

									Object userIdListObject = resultEntryMap.get(key);
									if (!(userIdListObject instanceof List)) {
										PropellerSDKUtil.log(LogLevel.WARN, "Invalid test tournament targets");
										continue;
									}

									@SuppressWarnings("unchecked")
									List<Object> userIdList = (List<Object>)userIdListObject;
									for (Object userIdObject : userIdList) {
										if (userIdObject == null) {
											PropellerSDKUtil.log(LogLevel.WARN, "Undefined test tournament target");
											continue;
										}

										if (!(userIdObject instanceof String)) {
											PropellerSDKUtil.log(LogLevel.WARN, "Invalid test tournament target type");
											continue;
										}

										String userIdItem = (String)userIdObject;

										if (TextUtils.isEmpty(userIdItem)) {
											PropellerSDKUtil.log(LogLevel.WARN, "Invalid test tournament target");
											continue;
										}

										if (userId.equals(userIdItem)) {
											test = true;
											break;
										}
									}

									if (!test) {
										continue;
									}
								}
								else {
									// Live tournaments are kept only when the exact,
									// case-sensitive country code appears in their list.
									boolean countryMatch = false;

									for (Object countryObject : countries) {
										String country = (String)countryObject;

										if (countryCode.equals(country)) {
											countryMatch = true;
											break;
										}
									}

									if (!countryMatch) {
										continue;
									}
								}

								// Build filtered entry
								Map<String, Object> filteredResultEntryMap = new HashMap<String, Object>();
								// The filtered entry uses fixed key names for storage and
								// broadcast, while notificationData carries only the id, the dates
								// and the notification texts used for scheduling alarms.
								Bundle notificationData = new Bundle();

								key = WelnofenAPI.DataField.ID.value();
								if (resultEntryMap.containsKey(key)) {
									String id = (String)resultEntryMap.get(key);
									filteredResultEntryMap.put("id", id);
									notificationData.putString("id", id);
								}

								key = WelnofenAPI.DataField.NAME.value();
								if (resultEntryMap.containsKey(key)) {
									filteredResultEntryMap.put("name", resultEntryMap.get(key));
								}

								key = WelnofenAPI.DataField.CAMPAIGN_NAME.value();
								if (resultEntryMap.containsKey(key)) {
									filteredResultEntryMap.put("campaignName", resultEntryMap.get(key));
								}

								key = WelnofenAPI.DataField.SPONSOR_NAME.value();
								if (resultEntryMap.containsKey(key)) {
									filteredResultEntryMap.put("sponsorName", resultEntryMap.get(key));
								}

								key = WelnofenAPI.DataField.START_DATE.value();
								if (resultEntryMap.containsKey(key)) {
									String startDateString = (String)resultEntryMap.get(key);
									try {
										// Server dates are second strings converted to
										// milliseconds, so "1700" becomes 1700000; text that does
										// not parse is logged and the date is left out.
										long startDate = Long.parseLong(startDateString) * 1000L;
										filteredResultEntryMap.put("startDate", startDate);
										notificationData.putLong("startDate", startDate);
									}
									catch (NumberFormatException numberFormatException) {
										PropellerSDKUtil.log(LogLevel.WARN, numberFormatException,
												"Problem parsing start date");
									}
								}

								key = WelnofenAPI.DataField.END_DATE.value();
								if (resultEntryMap.containsKey(key)) {
									String endDateString = (String)resultEntryMap.get(key);
									try {
										long endDate = Long.parseLong(endDateString) * 1000L;
										filteredResultEntryMap.put("endDate", endDate);
										notificationData.putLong("endDate", endDate);
									}
									catch (NumberFormatException numberFormatException) {
										PropellerSDKUtil.log(LogLevel.WARN, numberFormatException,
												"Problem parsing end date");
									}
								}

								key = WelnofenAPI.DataField.SDK_LOGO.value();
								if (resultEntryMap.containsKey(key)) {
									filteredResultEntryMap.put("logo", resultEntryMap.get(key));
								}

								key = WelnofenAPI.DataField.NOTIFICATIONS.value();
								if (resultEntryMap.containsKey(key)) {
									@SuppressWarnings("unchecked")
									Map<String, Object> notifications = (Map<String, Object>)resultEntryMap.get(key);
									// The notifications map maps each alarm kind to its text; a
									// map that cannot become a bundle is logged and left out.
									try {
										notificationData.putBundle("notifications",
												PropellerSDKUtil.toBundle(notifications));
									}
									catch (IllegalArgumentException illegalArgumentException) {
										PropellerSDKUtil.log(LogLevel.WARN, illegalArgumentException,
												"Problem converting tournament notifications data map to a bundle");
									}
								}

								if (test) {
									// Add as test
									testFilteredResultList.add(filteredResultEntryMap);
									testNotificationDataList.add(notificationData);
								}
								else {
									// Add as live
									liveFilteredResultList.add(filteredResultEntryMap);
									liveNotificationDataList.add(notificationData);
								}
							}

							// Get target list to use based on existence of results
							boolean useTestTournamentData = !testFilteredResultList.isEmpty();

							// Any matching test tournament replaces the live list entirely.
							// Example: a user listed in one test entry whose country also matches
							// two live entries ends up with only the test entry stored and
							// scheduled.
							List<Object> filteredResultList = (useTestTournamentData ? testFilteredResultList : liveFilteredResultList);
							List<Bundle> notificationDataList = (useTestTournamentData ? testNotificationDataList : liveNotificationDataList);

							// Set local notifications if enabled
							if (PropellerSDKNotificationManager.isEnabled(sActivity, PropellerSDKNotificationType.LOCAL)) {
								// Alarms are scheduled only when local notifications are enabled;
								// the receiver class comes from the manifest scan.
								Class<?> localNotificationReceiverClass = getLocalNotificationReceiverClass(sActivity);
								for (Bundle notificationData : notificationDataList) {
									// A fresh set for each tournament lets at most one of its
									// alarms use a normalized time. The call order END, END_WARN,
									// START, START_WARN decides which normalized alarm is kept.
									Set<PropellerSDKLocalNotification> localNotificationNormalizeSet = new HashSet<PropellerSDKLocalNotification>();

									propellerSDK.scheduleTournamentNotification(
											sActivity, localNotificationReceiverClass,
											PropellerSDKLocalNotification.TOURNAMENT_END,
											notificationData, localNotificationNormalizeSet);
									propellerSDK.scheduleTournamentNotification(
											sActivity, localNotificationReceiverClass,
											PropellerSDKLocalNotification.TOURNAMENT_END_WARN,
											notificationData, localNotificationNormalizeSet);
									propellerSDK.scheduleTournamentNotification(
											sActivity, localNotificationReceiverClass,
											PropellerSDKLocalNotification.TOURNAMENT_START,
											notificationData, localNotificationNormalizeSet);
									propellerSDK.scheduleTournamentNotification(
											sActivity, localNotificationReceiverClass,
											PropellerSDKLocalNotification.TOURNAMENT_START_WARN,
											notificationData, localNotificationNormalizeSet);
								}
							}

							// Persist tournament info data
							JSONArray tournamentInfoJSON;
							// An encoding failure returns before storing, so the previously stored
							// list stays and nothing is broadcast.
							try {
								tournamentInfoJSON = JSONHelper.toJSONArray(filteredResultList);
							}
							catch (JSONException jsonException) {
								PropellerSDKUtil.log(LogLevel.WARN, jsonException,
										"Problem encoding the tournament info");
								return;
							}
							// The stored list replaces the previous one and is what getTournaments
							// and the tournament broadcast read later.
							PropellerSDKStorage.storeTournamentInfoData(sActivity, tournamentInfoJSON.toString());

							if (broadcastResult) {
								propellerSDK.broadcastTournamentInfo(propellerSDK.getTournamentInfo());
							}
						}
					}
				}
			}
		};

		return WelnofenAPI.instance().requestTournamentInfo(sActivity, callback);
	}

	/**
	 * Only runs when dynamic data is already stored, since its checksum goes with the request;
	 * with nothing stored it returns false without a request.
	 */
	boolean requestDynamicData() {
		boolean result = false;

		Bundle dynamicData = PropellerSDKStorage.loadDynamicData(sActivity);
		if (dynamicData != null) {
			final String checksum = dynamicData.getString(WelnofenAPI.DataField.CHECKSUM.value());

			WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
				@Override
				public void onCompleted(Map<String, Object> result) {
					super.onCompleted(result);
					handleDynamicData(sActivity, result, checksum);
				}

				@Override
				public void onError(Map<String, Object> error) {
					// Each failure kind retries once against the fallback endpoint with the same
					// checksum.
					requestDynamicDataFallback(checksum);
				}

				@Override
				public void onNonRecoverableError(Exception error) {
					requestDynamicDataFallback(checksum);
				}

				@Override
				public void onFailed(HttpResponse failure) {
					requestDynamicDataFallback(checksum);
				}
			};

			result = WelnofenAPI.instance().requestDynamicData(sActivity, checksum, callback);
		}

		return result;
	}

	/**
	 * Only completion is handled here; any failure of the fallback request is left to the base
	 * callback.
	 */
	private boolean requestDynamicDataFallback(final String checksum) {
		WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
			@Override
			public void onCompleted(Map<String, Object> result) {
				super.onCompleted(result);
				handleDynamicData(sActivity, result, checksum);
			}
		};

		return WelnofenAPI.instance().requestDynamicDataFallback(sActivity, checksum, callback);
	}

	/**
	 * An unchanged checksum keeps the stored data. A changed one rebuilds the bundle from the
	 * result's data map, storing each entry as JSON text and skipping empty objects. Either way
	 * the cached images are then refreshed.
	 */
	private void handleDynamicData(Context context,
								   Map<String, Object> result, String checksum) {
		@SuppressWarnings("unchecked")
		Map<String, Object> resultMap = (Map<String, Object>)result.get(WelnofenAPI.DataField.RESULT.value());
		String updatedChecksum = (String)resultMap.get(WelnofenAPI.DataField.CHECKSUM.value());

		if (TextUtils.isEmpty(updatedChecksum)) {
			PropellerSDKUtil.log(LogLevel.WARN, "Missing expected checksum value from result");
		}
		else {
			// Example: stored checksum x with server checksum x stores nothing, while server
			// checksum y replaces the stored data and records y.
			if (!updatedChecksum.equals(checksum)) {
				Bundle dynamicDataBundle = new Bundle();

				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>)resultMap.get(WelnofenAPI.DataField.DATA.value());

				if (dataMap != null && !dataMap.isEmpty()) {
					for (String key : dataMap.keySet()) {
						@SuppressWarnings("unchecked")
						Map<String, Object> valueMap = (Map<String, Object>)dataMap.get(key);

						JSONObject valueJSON  = null;
						try {
							valueJSON = JSONHelper.toJSONObject(valueMap);
						}
						catch (JSONException jsonException) {
							PropellerSDKUtil.log(LogLevel.WARN, jsonException,
									"Problem parsing dynamic data");
							continue;
						}

						if (valueJSON.length() != 0) {
							String valueString = valueJSON.toString();
							dynamicDataBundle.putString(key, valueString);
						}
					}
				}

				// The new checksum is saved with the data so the next request can tell whether
				// anything changed.
				dynamicDataBundle.putString(WelnofenAPI.DataField.CHECKSUM.value(), updatedChecksum);
				PropellerSDKStorage.storeDynamicData(context, dynamicDataBundle);
			}
			updateCachedImages(context);
		}
	}

	/**
	 * Does nothing before initialize. The empty callback leaves every outcome to the base
	 * callback, so the result of the update is not used.
	 */
	private static boolean requestUpdatePushNotificationDetails(String notificationToken, String notificationProvider, String version) {
		boolean result = false;

		if (sInstance != null) {
			WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
			};
			result = WelnofenAPI.instance().requestUpdatePushNotificationDetails(sActivity, notificationToken, notificationProvider, version, PropellerSDKUtil.getUID(sActivity), callback);
		}

		return result;
	}

	/**
	 * Submits the match result to the SDK servers
	 *
	 * Note: A delayed re-attempt to write the match result to the server is made if unsuccessful.
	 * At the initialization of the SDK, a pending match result is submitted again.
	 *
	 * @param matchResult
	 *            the match result
	 * @return false if the match result parameters are invalid
	 */
	public boolean submitMatchResult(Map<String, Object> matchResult) {
		Bundle matchResultBundle = null;

		try {
			matchResultBundle = PropellerSDKUtil.toBundle(matchResult);
		}
		catch (IllegalArgumentException illegalArgumentException) {
			PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
					"Problem converting match result data map to a bundle");
			return false;
		}

		return submitMatchResult(matchResultBundle);
	}

	/**
	 * A valid result is stored twice: as the pending result, which is retried at the next start
	 * until the server answers, and as the online result, which launch reads to open the SDK on
	 * the result screen.
	 */
	private boolean submitMatchResult(Bundle matchResult) {
		boolean result = false;

		if (isValidMatchResult(matchResult)) {
			PropellerSDKStorage.storeLastMatchResultData(sActivity, matchResult);
			PropellerSDKStorage.storeLastOnlineMatchResultData(sActivity, matchResult);
			result = performSubmitMatchResult(matchResult, 0L);
		}

		return result;
	}

	/**
	 * A server answer, whether completion or error, clears the pending result. Transport failures
	 * retry after a configured delay, and the return value only tells whether the request was
	 * sent.
	 */
	private boolean performSubmitMatchResult(final Bundle matchResult, final long retryCount) {
		WelnofenAPI.RequestCallback callback = new WelnofenAPI.RequestCallback() {
			@Override
			public void onCompleted(Map<String, Object> result) {
				super.onCompleted(result);
				cleanupSubmitMatchResult();
			}

			@Override
			public void onError(Map<String, Object> error) {
				super.onError(error);
				cleanupSubmitMatchResult();
			}

			@Override
			public void onFailed(HttpResponse failure) {
				super.onFailed(failure);
				retrySubmitMatchResult();
			}

			@Override
			public void onNonRecoverableError(Exception error) {
				super.onNonRecoverableError(error);
				retrySubmitMatchResult();
			}

			private void retrySubmitMatchResult() {
				PropellerSDKDynamicData dynamicData;

				dynamicData = PropellerSDKDynamicData.REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT;
				long retryLimit = (Long)dynamicData.value(sActivity);
				// A limit of zero or less means retry without end; otherwise retries continue
				// while the count is below the limit. With a limit of 3 the result is sent with
				// counts 0, 1, 2 and 3, four attempts in all.
				if (retryLimit <= 0 || retryCount < retryLimit) {
					dynamicData = PropellerSDKDynamicData.REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT;
					long delay = (Long)dynamicData.value(sActivity);

					performSubmitMatchResult(matchResult, retryCount + 1L, delay);
				}
			}

			private void cleanupSubmitMatchResult() {
				Bundle pendingMatchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);
				// The stored pending result is cleared only when its match id equals this
				// result's, so a newer result stored in the meantime is kept.
				if (pendingMatchResult != null && !pendingMatchResult.isEmpty() &&
						TextUtils.equals(pendingMatchResult.getString(PropellerSDKParam.MATCH_ID.value()),
								matchResult.getString(PropellerSDKParam.MATCH_ID.value()))) {
					PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
				}
			}
		};

		return WelnofenAPI.instance().requestSubmitMatchResult(sActivity, matchResult, callback);
	}

	/**
	 * The delay is in milliseconds, as postDelayed requires. new Handler() binds to the calling
	 * thread's Looper, so this must run on a thread that has one.
	 */
	private void performSubmitMatchResult(final Bundle matchResult, final long retryCount, long delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				performSubmitMatchResult(matchResult, retryCount);
			}
		}, delay);
	}

	/**
	 * Drives the virtual goods session from transaction API replies. Failures broadcast a
	 * rollback, a successful connect queries the goods, the goods list is broadcast to the host,
	 * and a processed reply ends the session.
	 */
	@Override
	public void welnofenTransactionAPICallback(boolean netSuccess, Bundle netResult) {
		PropellerSDKUtil.log(LogLevel.DEBUG, "welnofenTransactionAPICallback");
		String transactionID =
				WelnofenTransactionAPI.instance().vgServerTransactionID();
		// A network failure broadcasts a rollback only when a transaction id exists and does not
		// ask for a disconnect.
		if (!netSuccess) {
			PropellerSDKUtil.log(LogLevel.DEBUG, "failed netSuccess");
			if ( !TextUtils.isEmpty(transactionID) ) {
				Bundle rollbackData = new Bundle();
				rollbackData.putString("transactionID", transactionID);
				broadcastVirtualGoodRollback(rollbackData);
			}
			return;
		}
		// An empty reply or one with success false rolls back, even with a null id, and
		// disconnects.
		if (netResult == null || netResult.isEmpty()) {
			PropellerSDKUtil.log(LogLevel.DEBUG, "failed netResult");
			Bundle rollbackData = new Bundle();
			rollbackData.putString("transactionID", transactionID);
			broadcastVirtualGoodRollback(rollbackData);
			WelnofenTransactionAPI.instance().sendMessageToVGServer(
					sActivity, VGServerMessage.VGSM_DISCONNECT);
			return;
		}
		boolean success = netResult.getBoolean("success", false);
		if (!success) {
			PropellerSDKUtil.log(LogLevel.DEBUG, "failed success");
			Bundle rollbackData = new Bundle();
			rollbackData.putString("transactionID", transactionID);
			broadcastVirtualGoodRollback(rollbackData);
			WelnofenTransactionAPI.instance().sendMessageToVGServer(
					sActivity, VGServerMessage.VGSM_DISCONNECT);
			return;
		}
		int typeOrdinal = netResult.getInt("type");
		// The reply type is an ordinal, so both sides must list the response kinds in the same
		// order; an out-of-range value throws.
		VGServerResponse type = VGServerResponse.values()[typeOrdinal];
		switch (type) {
			case VGSR_CONNECTED: {
				PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_CONNECTED");
				boolean result = netResult.getBoolean("result", false);
				// Only a positive connect result moves on to querying the goods; otherwise the
				// session is left waiting.
				if ( result ) {
					// Query the virtual goods
					WelnofenTransactionAPI.instance().sendMessageToVGServer(
							sActivity, VGServerMessage.VGSM_QUERY);
				}
				break;
			}
			case VGSR_PROCESSED: {
				PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_PROCESSED");
				// A failed process step rolls back, and the session is closed whether or not it
				// succeeded.
				boolean result = netResult.getBoolean("result", false);
				if (!result) {
					Bundle rollbackData = new Bundle();
					rollbackData.putString("transactionID", transactionID);
					broadcastVirtualGoodRollback(rollbackData);
				}
				// Shutdown the server
				WelnofenTransactionAPI.instance().sendMessageToVGServer(
						sActivity, VGServerMessage.VGSM_DISCONNECT);
				break;
			}
			case VGSR_QUERYRESULT: {
				PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_QUERYRESULT");
				Map<String, Object> response = new HashMap<String, Object>();
				response.put("transactionID", transactionID);
				List<Object> virtualGoods = new ArrayList<Object>();
				// Goods arrive as a JSON array string; a parse failure is logged and an empty list
				// is broadcast.
				String virtualGoodsAsJSON = netResult.getString("result");
				try {
					JSONArray virtualGoodsJSON = new JSONArray(virtualGoodsAsJSON);
					virtualGoods.addAll(JSONHelper.toList(virtualGoodsJSON, false));
				}
				catch (JSONException jsonException) {
					PropellerSDKUtil.log(LogLevel.WARN, jsonException,
							"Problem converting virtual goods JSON to a list");
				}
				response.put("virtualGoods", virtualGoods);
				// If the response cannot become a bundle, the broadcast goes out without extras.
				Bundle responseBundle = null;
				try {
					responseBundle = PropellerSDKUtil.toBundle(response);
				}
				catch (IllegalArgumentException illegalArgumentException) {
					PropellerSDKUtil.log(LogLevel.ERROR, illegalArgumentException,
							"Problem converting virtual goods data map to a bundle");
				}
				broadcastVirtualGoodList(responseBundle);
				// With no goods there is nothing to acknowledge, so the session is closed here;
				// otherwise it stays open for acknowledgeVirtualGoods.
				if ( virtualGoods.isEmpty() ) {
					WelnofenTransactionAPI.instance().sendMessageToVGServer(
							sActivity, VGServerMessage.VGSM_DISCONNECT);
				}
				break;
			}
			case VGSR_CLOSED: {
				PropellerSDKUtil.log(LogLevel.DEBUG, "VGSR_CLOSED");
				break;
			}
			default: {
				break;
			}
		}
	}

	private void requestVirtualGoods() {
		PropellerSDKUtil.log(LogLevel.DEBUG, "requestVirtualGoods");
		// Checked again on the UI thread because the session may have started between the post in
		// syncVirtualGoods and this run.
		if ( !WelnofenTransactionAPI.instance().vgServerActive() ) {
			// Connect to the virtual goods server
			WelnofenTransactionAPI.instance().sendMessageToVGServer(
					sActivity, VGServerMessage.VGSM_CONNECT);
		}
	}

	private void ackVirtualGoods(String transactionId, boolean consumed) {
		if (WelnofenTransactionAPI.instance().vgServerActive()) {
			String vgTransactionID = WelnofenTransactionAPI.instance().vgServerTransactionID();
			if (!TextUtils.isEmpty(vgTransactionID)) {
				// A consumed good sends the process message, and a failed send rolls back at once;
				// an unconsumed good closes the session without a rollback.
				if (consumed) {
					boolean processMessage = WelnofenTransactionAPI.instance().sendMessageToVGServer(
							sActivity, VGServerMessage.VGSM_PROCESS);
					if ( !processMessage ) {
						Bundle rollbackData = new Bundle();
						rollbackData.putString("transactionID", vgTransactionID);
						broadcastVirtualGoodRollback(rollbackData);
					}
				}
				else  {
					// close server
					WelnofenTransactionAPI.instance().sendMessageToVGServer(
							sActivity, VGServerMessage.VGSM_DISCONNECT);
				}
			}
		}
	}

	private void broadcastChallengeCount(int count) {
		// Broadcasts go through LocalBroadcastManager, so only receivers registered in this
		// process see them; the action names are what the host registers for.
		Intent intent = new Intent("PropellerSDKChallengeCountChanged");
		intent.putExtra("count", count);
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	private void broadcastTournamentInfo(Bundle tournamentInfo) {
		Intent intent = new Intent("PropellerSDKTournamentInfo");
		// A null tournament info is sent as an intent without extras, which tells the host there
		// is no current tournament.
		if (tournamentInfo != null) {
			intent.putExtras(tournamentInfo);
		}
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	private void broadcastVirtualGoodList(Bundle vgData) {
		Intent intent = new Intent("PropellerSDKVirtualGoodList");
		if ( vgData != null ) {
			intent.putExtras(vgData);
		}
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	private void broadcastVirtualGoodRollback(Bundle vgData) {
		Intent intent = new Intent("PropellerSDKVirtualGoodRollback");
		if ( vgData != null ) {
			intent.putExtras(vgData);
		}
		LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
	}

	/**
	 * A stored divisor decides directly: "0" turns analytics off and any other string turns it on.
	 * Without one, the user is sampled from the digits of the analytics id. No stored user details
	 * means no analytics.
	 */
	boolean shouldSendAnalytics() {
		boolean result = false;
		Bundle userDetails = PropellerSDKStorage.loadUserDetails(sActivity);
		if (userDetails != null) {
			String userAnalyticsDivisor = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_DIVISOR.value());
			if (userAnalyticsDivisor != null) {
				result = !userAnalyticsDivisor.equals("0");
			}
			else {
				long samplingFactor = (Long)PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(sActivity);
				String analyticsId = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
				if (TextUtils.isEmpty(analyticsId)) {
					return result;
				}
				else {
					Pattern p = Pattern.compile("[^0-9]+", Pattern.CASE_INSENSITIVE);
					// Example: id "3f9a-12b4-5678" keeps the digits "391245678" and the last
					// seven, "1245678", become the seed; a sampling factor of 2 sends, since the
					// remainder is 0, while a factor of 10 does not.
					String numericAnalId = p.matcher(analyticsId).replaceAll("");
					int length = numericAnalId.length();
					if (length == 0)
						return result;
					// Seven digits stay at or below 9999999, which fits in an int, so
					// Integer.valueOf cannot overflow.
					int sampleLength = 7;
					// Use at most the last sampleLength digits as the seed
					String seedString = numericAnalId.substring(Math.max(0, length - sampleLength), length);

					int seed = 0;
					try {
						seed = Integer.valueOf(seedString);
					}
					catch (NumberFormatException numberFormatException) {
						PropellerSDKUtil.log(LogLevel.WARN, numberFormatException,
								"Problem parsing analytics sampling seed");
						return false;
					}
					return (seed % samplingFactor) == 0L;
				}
			}
		}
		return result;
	}

	void sendAnalytics(String event) {
		sendAnalytics(event, null);
	}

	void sendAnalytics(String event, Map<PropellerSDKAnalytics.Property, Object> properties) {
		if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
			// Offline events are cached by the analytics instance instead of being sent.
			PropellerSDKAnalytics.instance().send(sActivity, event, properties);
		}
		else {
			PropellerSDKAnalytics.instance().cache(sActivity, event, properties);
		}
	}

	/**
	 * Schedules one alarm of the given kind for one tournament, returning true only when
	 * scheduleAlarm succeeds; invalid arguments or a missing tournament id return false.
	 */
	private boolean scheduleTournamentNotification(
			Context context, Class<?> broadcastReceiverClass,
			PropellerSDKLocalNotification localNotification, Bundle notificationData,
			Set<PropellerSDKLocalNotification> localNotificationNormalizeSet) {
		boolean result = false;

		if (context == null || localNotification == null || notificationData == null ||
				notificationData.isEmpty() || localNotificationNormalizeSet == null) {
			// Implementation error
		}
		else {
			String tournamentId = notificationData.getString("id");
			if (tournamentId == null) {
				return result;
			}

			long date;
			String text = null;

			Bundle notifications = notificationData.getBundle("notifications");
			if (notifications != null && !notifications.isEmpty()) {
				// Text from the server overrides the default for this kind, and an empty string
				// from the server disables this alarm.
				text = notifications.getString(localNotification.value());

				if (text != null && text.equals("")) {
					// An empty message disables this notification
					return result;
				}
			}

			// Only END_WARN and START have default texts, so END and START_WARN are scheduled only
			// when the server supplies text.
			if (text == null) {
				switch (localNotification) {
					case TOURNAMENT_END_WARN:
						text = "Tournament is ending soon. Play more to improve you chance of winning.";
						break;
					case TOURNAMENT_START:
						text = "A new tournament has started";
						break;
					default:
						return result;
				}
			}

			// End alarms use endDate and start alarms use startDate; a missing date reads as 0 and
			// skips the alarm.
			switch (localNotification) {
				case TOURNAMENT_END_WARN:
				case TOURNAMENT_END:
					date = notificationData.getLong("endDate");
					break;
				case TOURNAMENT_START:
				case TOURNAMENT_START_WARN:
					date = notificationData.getLong("startDate");
					break;
				default:
					return result;
			}

			if (date == 0) {
				return result;
			}

			switch (localNotification) {
				case TOURNAMENT_END_WARN:
					// 3 hours before the end
					date = date - 10800000L;
					break;
				case TOURNAMENT_START_WARN:
					// 1 day before the start
					date = date - 86400000L;
					break;
				default:
					break;
			}

			// Example: endDate 100000000 with END_WARN gives 89200000 before normalization. If
			// normalizing moves the time, the alarm is kept only when it is the first moved alarm
			// in this tournament's set.
			long normalizeDate = PropellerSDKUtil.normalizeLocalNotificationTime(date);
			boolean normalizeDateChanged = (normalizeDate != date);

			// Ensure only one normalized notification is ever issued
			if (normalizeDateChanged) {
				localNotificationNormalizeSet.add(localNotification);
				if (localNotificationNormalizeSet.size() > 1) {
					return result;
				}
			}

			Bundle alarmData = new Bundle();
			alarmData.putString("ticker", text);
			alarmData.putString("title", PropellerSDKUtil.getApplicationLabel(context));
			alarmData.putString("text", text);
			alarmData.putInt("number", 0);

			// The alarm id combines the kind and the tournament id, the same id that
			// cancelTournamentNotifications uses.
			String alarmId = localNotification.notificationId(tournamentId);

			result = PropellerSDKUtil.scheduleAlarm(
					context,
					alarmId, broadcastReceiverClass,
					alarmData, (normalizeDateChanged ? normalizeDate : date),
					Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return result;
	}

	/**
	 * Cancels one alarm kind for every stored tournament, skipping null entries and missing ids.
	 * It returns true whenever the arguments are valid, even if nothing was cancelled.
	 */
	@SuppressWarnings("SameParameterValue")
	private boolean cancelTournamentNotifications(Context context,
												  Class<?> broadcastReceiverClass,
												  PropellerSDKLocalNotification localNotification,
												  List<Object> tournaments) {
		boolean result = false;

		if (context == null || broadcastReceiverClass == null ||
				localNotification == null || tournaments == null || tournaments.isEmpty()) {
			// Implementation error
		}
		else {
			for (Object tournamentObject : tournaments) {
				if (tournamentObject == null) {
					continue;
				}

				Bundle tournamentInfo = (Bundle)tournamentObject;
				String tournamentId = tournamentInfo.getString("id");
				if (tournamentId == null) {
					continue;
				}
				String alarmId = localNotification.notificationId(tournamentId);

				PropellerSDKUtil.cancelAlarm(context, alarmId, broadcastReceiverClass);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Shows a yes or no dialog on the UI thread and returns true right away. Yes runs the click
	 * action, while no or dismissing the dialog runs the cancel action.
	 */
	@SuppressLint("DefaultLocale")
	private boolean requestSocialLoginPermission(final Context context, final Runnable clickRunnable, final Runnable cancelRunnable) {
		boolean result = false;

		String[] capabilities = {PropellerSDKSocialAction.LOGIN.value()};
		Set<String> providers = mSocialProviderManager.getProviders(capabilities);
		String provider = "";

		// Takes the last non-empty trimmed login provider in the set's iteration order, then
		// upper-cases its first letter, so "abc" becomes "Abc" in the message.
		for (String item : providers) {
			item = item.trim();
			if (!TextUtils.isEmpty(item)) {
				provider = item;
			}
		}

		if (provider.length() > 0) {
			provider = provider.substring(0, 1).toUpperCase() + provider.substring(1, provider.length());
		}

		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Connect with ");
		stringBuilder.append(provider);
		stringBuilder.append(" to play your friends");

		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Builder builder = new Builder(sActivity)
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(stringBuilder.toString())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clickRunnable.run();
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelRunnable.run();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancelRunnable.run();
							}
						});
				builder.show();
			}
		});

		result = true;

		return result;
	}

	/**
	 * Builds the listener the notification manager calls when a type is switched. Handled changes
	 * are passed on to the host's listener, and ALL or any other type is only logged.
	 */
	private PropellerSDKNotificationListener getNotificationListener() {
		return new PropellerSDKNotificationListener() {
			@Override
			public void sdkOnNotificationEnabled(Context context, final PropellerSDKNotificationType notificationType) {
				boolean success = true;

				switch (notificationType) {
					case PUSH:
						// Enabling push forwards the token the host last supplied, which reports
						// it to the server.
						PropellerSDK.setInnerNotificationToken(PropellerSDK.sNotificationTokenCache);
						break;
					case LOCAL:
						String key = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();
						PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();

						// Enabling local notifications clears the tournament sync cooldown in
						// memory and in storage, so the following sync can fetch tournaments and
						// schedule their alarms.
						cooldownManager.clear(key);
						PropellerSDKStorage.storeCooldownData(context, key, 0L);
						syncTournamentInfo();
						break;
					case ALL:
					default:
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unhandled notification type " + notificationType.name());
						return;
				}

				if (success) {
					if (sNotificationListener != null) {
						sNotificationListener.sdkOnNotificationEnabled(context, notificationType);
					}
				}
				else {
					PropellerSDK.this.mNotificationManager.setEnabled(context, false, false, notificationType);
				}
			}

			@Override
			public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType notificationType) {
				boolean success = true;

				switch (notificationType) {
					case PUSH:
						// Disabling push clears the reported token, which tells the server and
						// triggers a new user info request.
						PropellerSDK.setInnerNotificationToken(null);
						break;
					case LOCAL:
						// Disabling local notifications cancels all four alarm kinds for every
						// stored tournament.
						Class<?> localNotificationReceiverClass = getLocalNotificationReceiverClass(context);
						List<Object> tournamentList = getTournaments();
						cancelTournamentNotifications(context, localNotificationReceiverClass,
								PropellerSDKLocalNotification.TOURNAMENT_END, tournamentList);
						cancelTournamentNotifications(context, localNotificationReceiverClass,
								PropellerSDKLocalNotification.TOURNAMENT_END_WARN, tournamentList);
						cancelTournamentNotifications(context, localNotificationReceiverClass,
								PropellerSDKLocalNotification.TOURNAMENT_START, tournamentList);
						cancelTournamentNotifications(context, localNotificationReceiverClass,
								PropellerSDKLocalNotification.TOURNAMENT_START_WARN, tournamentList);
						break;
					case ALL:
					default:
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unhandled notification type " + notificationType.name());
						return;
				}

				if (success) {
					if (sNotificationListener != null) {
						sNotificationListener.sdkOnNotificationDisabled(context, notificationType);
					}
				}
				else {
					PropellerSDK.this.mNotificationManager.setEnabled(context, true, false, notificationType);
				}
			}
		};
	}

	/**
	 * Static, so it may be set before initialize; null stops the notifications to the host.
	 */
	public static void setNotificationListener(PropellerSDKNotificationListener notificationListener) {
		sNotificationListener = notificationListener;
	}

	/**
	 * Null returns false; otherwise the manager switches the type on and its result is returned.
	 */
	public boolean enableNotification(PropellerSDKNotificationType notificationType) {
		boolean result = false;
		if (notificationType != null) {
			result = mNotificationManager.setEnabled(sActivity, true, true, notificationType);
		}
		return result;
	}

	public boolean disableNotification(PropellerSDKNotificationType notificationType) {
		boolean result = false;
		if (notificationType != null) {
			result = mNotificationManager.setEnabled(sActivity, false, true, notificationType);
		}
		return result;
	}

	/**
	 * Reads the stored state directly, so it works before initialize; a null context or type
	 * returns false.
	 */
	public static boolean isNotificationEnabled(Context context, PropellerSDKNotificationType notificationType) {
		boolean result = false;
		if (context != null && notificationType != null) {
			result = PropellerSDKNotificationManager.isEnabled(context, notificationType);
		}
		return result;
	}
}
