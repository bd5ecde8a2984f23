package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the backend requests for one game id and secret, and reports each outcome through a
 * RequestCallback.
 */
final class WelnofenAPI {

	private static WelnofenAPI sInstance;

	private String mGameID;
	private String mGameSecret;

	private WelnofenAPI(String gameId, String gameSecret) {
		mGameID = gameId;
		mGameSecret = gameSecret;
	}

	/**
	 * Only the first call creates the instance. Later calls are ignored, even with a different
	 * game id or secret.
	 */
	public static void init(String gameId, String gameSecret) {
		if (sInstance == null) {
			sInstance = new WelnofenAPI(gameId, gameSecret);
		}
	}

	/**
	 * Returns null until init has been called.
	 */
	public static WelnofenAPI instance() {
		return sInstance;
	}

	/**
	 * Adds authentications to the request parameters.
	 * 
	 * @param params Request parameters
	 * @param userId Current user id
	 * @param token Authentication token
	 */
	private void addAuthentication(ParameterMap params, String userId, String token) {

		params.add(Param.AUTH_USER.value(), userId);
		params.add(Param.AUTH_TOKEN.value(), token);
		params.add(Param.AUTH_GAME_ID.value(), mGameID);
	}

	/**
	 * Returns a dynamic data URL either with a fallback domain or the configured domain.
	 * 
	 * @param context Application related information
	 * @param fallback Fallback domain flag
	 */
	private String getDynamicDataUrl(Context context, boolean fallback) {

		String baseUrl;

		if (fallback) {

			baseUrl = (String) PropellerSDKDynamicData.CDN_API_URL.defaultValue();

		} else {

			baseUrl = (String) PropellerSDKDynamicData.CDN_API_URL.value(context);
		}

		// Example: base "B" and game "g1" give "B/games/g1/dynamic_information".
		return (baseUrl + "/games/" + mGameID + "/dynamic_information");
	}

	/**
	 * Executes a request on the UI thread.
	 * 
	 * @param activity Application related information
	 * @param method Request HTTP method verb
	 * @param url Request URL
	 * @param params URL parameters
	 * @param callback Server response handler
	 */
	private void requestOnUiThread(final Activity activity, final RequestMethod method,
			final String url, final ParameterMap params, final RequestCallback callback) {

		requestOnUiThread(activity, method, url, params, callback, null, null);
	}

	/**
	 * Executes a request on the UI thread.
	 * 
	 * @param activity Application related information
	 * @param method Request HTTP method verb
	 * @param url Request URL
	 * @param params URL parameters
	 * @param callback Server response handler
	 * @param userId User identifier
	 * @param token Authentication token
	 */
	private void requestOnUiThread(final Activity activity, final RequestMethod method,
			final String url, final ParameterMap params, final RequestCallback callback, final String userId,
			final String token) {

		// runOnUiThread runs the Runnable at once when already on the main thread and queues it
		// otherwise, so request() always runs on the main thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				request(activity, method, url, params, callback, userId, token);
			}
		});
	}

	/**
	 * Executes an asynchronous request and returns the server response in a callback.
	 * 
	 * @param activity Application related information
	 * @param method Request HTTP method verb
	 * @param url Request URL
	 * @param params URL parameters
	 * @param callback Server response handler
	 * @param userId User identifier
	 * @param token Authentication token
	 */
	private void request(final Activity activity, final RequestMethod method, final String url,
			final ParameterMap params, final RequestCallback callback, final String userId,
			final String token) {

		/* Authentication parameters */

		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {

			// This adds to the caller's params in place. Without both a user id and a token, the
			// request goes out with no auth parameters.
			addAuthentication(params, userId, token);
		}

		/* Prepare the request */

		Uri uri = Uri.parse(url);
		String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
		String path = PropellerSDKUtil.getUrlPath(uri);
		final AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseUrl);

		/* Execute the request */

		AsyncCallback cb = new AsyncCallback() {

			@Override
			public void onError(Exception e) {

				/* Request failure */

				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "HTTP AsyncCallback error");

				callback.onNonRecoverableError(e);
			}

			@Override
			public void onComplete(HttpResponse httpResponse) {

				/* Unexpected HTTP status */

				if (httpResponse.getStatus() != HttpURLConnection.HTTP_OK) {

					// Any status other than 200 is reported as onFailed before the body is read.
					callback.onFailed(httpResponse);
					return;
				}

				/* Response parsing failure */

				String response = httpResponse.getBodyAsString();

				// An empty body, a body that is not a JSON object, and a parse that yields no map
				// all end in onFailed with the response.
				if (TextUtils.isEmpty(response)) {

					callback.onFailed(httpResponse);
					return;
				}

				Map<String, Object> res = null;

				try {

					JSONObject jres = new JSONObject(response);
					res = JSONHelper.toMap(jres);

				} catch (JSONException e) {

					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "HTTP AsyncCallback JSON result parsing error");
				}

				if (res == null) {

					callback.onFailed(httpResponse);
					return;
				}

				/* Server error */

				boolean success = ((Boolean) res.get(DataField.SUCCESS.value()));

				// A false "success" with no error code is treated like a transport failure. Any
				// code other than INVALID_TOKEN goes to onError with the parsed map.
				if (!success) {

					String errorCode = (String) res.get(DataField.ERROR_CODE.value());

					if (TextUtils.isEmpty(errorCode)) {

						callback.onFailed(httpResponse);

					} else if (errorCode.equals("INVALID_TOKEN")) {

						// After renewal the original request is sent again through this same
						// handler, so a repeated INVALID_TOKEN starts another renewal.
						requestTokenRenewal(activity, method, url, params, callback, userId, token);

					} else {

						callback.onError(res);
					}

					return;
				}

				/* Everything is OK */

				callback.onCompleted(res);
			}
		};

		// Only POST, DELETE and GET are sent.
		switch (method) {

			case POST:
				httpClient.post(path, params, cb);
				break;

			case DELETE:
				httpClient.delete(path, params, cb);
				break;

			case GET:
				httpClient.get(path, params, cb);
				break;

			// PUT lands here, so nothing is sent and the callback is never called.
			default:
				break;
		}
	}

	/**
	 * Brings a new token then executes the previous request.
	 * 
	 * @param activity Application related information
	 * @param method Request HTTP method verb
	 * @param url Request URL
	 * @param params URL parameters
	 * @param callback Server response handler
	 * @param userId User identifier
	 * @param oldToken Old authentication token
	 */
	private void requestTokenRenewal(final Activity activity, final RequestMethod method,
			final String url, final ParameterMap params, final RequestCallback callback,
			final String userId, final String oldToken) {

		// Wraps the caller's callback. Only onCompleted differs: it stores the new token and sends
		// the original request again. The other outcomes pass straight through.
		RequestCallback cb = new RequestCallback() {

			@Override
			public void onCompleted(Map<String, Object> result) {

				/* Retrieve the new user token */

				Map<String, Object> data = (Map<String, Object>) result.get(DataField.RESULT.value());
				// The new token is read from "token" inside the "result" map of the renewal
				// response.
				String newToken = (String) data.get(DataField.TOKEN.value());

				/* Save the new token to preferences */

				Bundle userData = PropellerSDKStorage.loadUserDetails(activity);

				// Without stored user details the token cannot be saved, so the caller gets
				// onFailed(null). RequestCallback implementations must accept a null response.
				if (userData == null) {

					callback.onFailed(null);
					return;
				}

				userData.putString(PropellerSDKUserDetail.TOKEN.value(), newToken);

				// The new token is persisted before the original request is sent again, so later
				// requests read it from storage too.
				if (PropellerSDKStorage.storeUserDetails(activity, userData)) {

					/* Execute the previous request */

					requestOnUiThread(activity, method, url, params, callback, userId, newToken);

				} else {

					callback.onFailed(null);
				}
			}

			@Override
			public void onError(Map<String, Object> result) {

				callback.onError(result);
			}

			@Override
			public void onFailed(HttpResponse httpResponse) {

				callback.onFailed(httpResponse);
			}

			@Override
			public void onNonRecoverableError(Exception e) {

				callback.onNonRecoverableError(e);
			}
		};

		// Renewal posts to the base URL plus "/games/" with the game secret and the old token. No
		// user id or token is passed, so addAuthentication is skipped for this call.
		String baseUrl = (String) PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
		String newUrl = (baseUrl + "/games/");

		ParameterMap renewalParams = new ParameterMap();
		renewalParams.add(Param.PID.value(), userId);
		renewalParams.add(Param.GAME_ID.value(), mGameID);
		renewalParams.add(Param.GAME_SECRET.value(), mGameSecret);
		renewalParams.add(Param.OLD_TOKEN.value(), oldToken);

		requestOnUiThread(activity, RequestMethod.POST, newUrl, renewalParams, cb);
	}

	/**
	 * Request harvested user details.
	 * 
	 * @param activity Application related information
	 * @param deviceId Device identifier
	 * @param notificationToken Push token
	 * @param notificationVersion Push version
	 * @param callback Server response handler
	 */
	public boolean requestUserInfo(Activity activity, String deviceId, String notificationToken,
			String notificationVersion, RequestCallback callback) {

		// Runs only when no stored user id and token exist. Returns false without calling the
		// callback when skipped or when a JSON object cannot be built.
		if (!shouldRequestUserInfo(activity)) {

			return false;
		}

		String baseUrl = (String) PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
		String url = (baseUrl + "/games/" + mGameID + "/login");

		ParameterMap params = new ParameterMap();
		params.add(Param.GAME_SECRET.value(), mGameSecret);
		params.add(Param.DEVICE_ID.value(), deviceId);

		/* Retrieve user social network details */

		String login = PropellerSDKStorage.loadSocialLoginData(activity);

		// Login source order: stored social login, then the default credentials, then an anonymous
		// "harvest" login with an empty email.
		if (login == null) {

			/* If we don't have them, maybe the dev gave it to us */

			login = PropellerSDKUtil.getDefaultCredentials(activity, true);
		}

		if (login == null) {

			/* Still nothing, the user becomes anonymous */

			JSONObject obj = new JSONObject();

			try {

				obj.put("provider", "harvest");
				obj.put("email", "");
				login = obj.toString();

			} catch (JSONException e) {

				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to construct the unknown harvest user");

				return false;
			}
		}

		/* Retrieve push informations */

		JSONObject pushInfo = new JSONObject();

		// Push details are added only when both token and version are present. Otherwise pushInfo
		// is sent as the empty object "{}".
		if (!TextUtils.isEmpty(notificationToken) && !TextUtils.isEmpty(notificationVersion)) {

			try {

				pushInfo.put("pushProvider", "gcms");
				pushInfo.put("pushToken", notificationToken);
				pushInfo.put("pushVersion", notificationVersion);

			} catch (JSONException e) {

				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to construct the harvest push information");

				return false;
			}
		}

		String pushInformation = pushInfo.toString();

		/* Execute the request */

		params.add(Param.LOGIN.value(), login);
		params.add(Param.PUSH_INFO.value(), pushInformation);

		requestOnUiThread(activity, RequestMethod.POST, url, params, callback);
		return true;
	}

	/**
	 * Request the count of pending challenges by tournament.
	 * 
	 * @param activity Application related information
	 * @param tournaments List of tournaments for which to count challenges
	 * @param callback Server response handler
	 */
	public boolean requestChallengeCounts(Activity activity, List<String> tournaments,
			RequestCallback callback) {

		// The cooldown check comes first. After that the user must be a non-"harvest" user with an
		// id and a token.
		if (!shouldRequestChallengeCounts()) {

			return false;
		}

		if (!hasValidUser(activity)) {

			return false;
		}

		/* Start the cooldown */

		PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
		PropellerSDKDynamicData data = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
		// The dynamic value is taken as seconds and must be a Long, or the cast throws. For
		// example, 30 gives a 30000 ms cooldown.
		long duration = (Long) data.value(activity) * 1000;

		// The cooldown starts before user details are loaded and before the request is sent. A
		// false return below, or a failed request, still blocks retries until it expires. This end
		// date is not written with storeCooldownData, unlike the tournament and dynamic data
		// cooldowns.
		cooldownManager.start(activity, data.key(), duration);

		/* Retrieve user preferences */

		Bundle userData = PropellerSDKStorage.loadUserDetails(activity);

		if (userData == null) {

			return false;
		}

		String userId = userData.getString(PropellerSDKUserDetail.ID.value());
		String token = userData.getString(PropellerSDKUserDetail.TOKEN.value());

		/* Prepare parameters and execute request */

		String baseUrl = (String) PropellerSDKDynamicData.CHALLENGE_API_URL.value(activity);
		String url = (baseUrl + "/games/" + mGameID + "/groups/count/");

		ParameterMap params = new ParameterMap();
		params.add(Param.PID.value(), userId);

		// Tournaments go out as a JSON array string. The filter goes out as a JSON object with
		// isTurn and open both true.
		JSONArray jtournaments = new JSONArray(tournaments);
		params.add(Param.GLIST.value(), jtournaments.toString());

		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("isTurn", true);
		filter.put("open", true);
		JSONObject jfilter = new JSONObject(filter);
		params.add(Param.FILTER.value(), jfilter.toString());

		requestOnUiThread(activity, RequestMethod.POST, url, params, callback, userId, token);
		return true;
	}

	/**
	 * Request the tournament presence information.
	 * 
	 * @param activity Application related information
	 * @param callback Server response handler
	 */
	public boolean requestTournamentInfo(Activity activity, RequestCallback callback) {

		if (!shouldRequestTournamentInfo()) {

			return false;
		}

		/* Start the cooldown */

		PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
		PropellerSDKDynamicData data = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
		String key = data.key();
		// Seconds converted to milliseconds, as for the challenge count cooldown.
		long duration = (Long) data.value(activity) * 1000;

		cooldownManager.start(activity, key, duration);

		/* Store the cooldown date */

		Date endDate = cooldownManager.getEndDate(key);

		// The end date read back from the cooldown manager is also saved with PropellerSDKStorage.
		PropellerSDKStorage.storeCooldownData(activity, key, endDate);

		/* Prepare parameters and execute request */

		String baseUrl = (String) PropellerSDKDynamicData.CDN_API_URL.value(activity);
		String url = (baseUrl + "/games/" + mGameID + "/tournaments/presence");

		ParameterMap params = new ParameterMap();

		requestOnUiThread(activity, RequestMethod.GET, url, params, callback);
		return true;
	}

	/**
	 * Request the latest dynamic data from the backend.
	 * 
	 * @param activity Application related information
	 * @param checksum Old dynamic data checksum
	 * @param callback Server response handler
	 */
	public boolean requestDynamicData(Activity activity, String checksum, RequestCallback callback) {

		if (!shouldRequestDynamicData(activity)) {

			return false;
		}

		/* Start the cooldown */

		PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
		PropellerSDKDynamicData data = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
		String key = data.key();
		long duration = (Long) data.value(activity) * 1000;

		cooldownManager.start(activity, data.key(), duration);

		/* Store the cooldown date */

		Date endDate = cooldownManager.getEndDate(key);

		PropellerSDKStorage.storeCooldownData(activity, key, endDate);

		/* Prepare parameters and execute request */

		String url = getDynamicDataUrl(activity, false);

		ParameterMap params = new ParameterMap();

		if (!TextUtils.isEmpty(checksum)) {

			// The old checksum is sent only when it is non-empty.
			params.add(DataField.CHECKSUM.value(), checksum);
		}

		requestOnUiThread(activity, RequestMethod.GET, url, params, callback);
		return true;
	}

	/**
	 * Request the latest dynamic data from the backend's fallback domain.
	 * 
	 * @param activity Application related information
	 * @param checksum Old dynamic data checksum
	 * @param callback Server response handler
	 */
	public boolean requestDynamicDataFallback(Activity activity, String checksum,
			RequestCallback callback) {

		/* Prepare parameters and execute request */

		String url = getDynamicDataUrl(activity, true);

		// Fallback path: no cooldown check or start, and the URL uses the CDN default value rather
		// than the configured one. It always returns true.
		final ParameterMap params = new ParameterMap();

		if (!TextUtils.isEmpty(checksum)) {

			params.add(DataField.CHECKSUM.value(), checksum);
		}

		requestOnUiThread(activity, RequestMethod.GET, url, params, callback);
		return true;
	}

	/**
	 * Request to update the push token on the server.
	 * 
	 * @param activity Application related information
	 * @param token Push token
	 * @param provider Push provider agent
	 * @param version Push provider version
	 * @param deviceId New device identifier
	 * @param callback Server response handler
	 */
	public boolean requestUpdatePushNotificationDetails(Activity activity, String token,
			String provider, String version, String deviceId, RequestCallback callback) {

		if (!shouldRequestUpdatePushNotificationDetails(activity)) {

			return false;
		}

		// A device id is required. An empty push token, provider or version is simply left out of
		// the parameters.
		if (TextUtils.isEmpty(deviceId)) {

			return false;
		}

		/* Retrieve user preferences */

		Bundle userData = PropellerSDKStorage.loadUserDetails(activity);

		if (userData == null) {

			return false;
		}

		String userId = userData.getString(PropellerSDKUserDetail.ID.value());
		String userToken = userData.getString(PropellerSDKUserDetail.TOKEN.value());

		/* Prepare parameters and execute request */

		String baseUrl = (String) PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
		// The stored user id is placed in the path, for example base +
		// "/games/g1/users/u1/devices".
		String url = (baseUrl + "/games/" + mGameID + "/users/" + userId + "/devices");

		ParameterMap params = new ParameterMap();

		if (!TextUtils.isEmpty(token)) {

			params.add(Param.PUSH_TOKEN.value(), token);
		}

		if (!TextUtils.isEmpty(provider)) {

			params.add(Param.PUSH_PROVIDER.value(), provider);
		}

		if (!TextUtils.isEmpty(version)) {

			params.add(Param.PUSH_VERSION.value(), version);
		}

		params.add(Param.DEVICE_ID_ALT.value(), deviceId);

		requestOnUiThread(activity, RequestMethod.POST, url, params, callback, userId, userToken);
		return true;
	}

	/**
	 * Once a match is played, transmit the results to the backend.
	 * 
	 * @param activity Application related information
	 * @param results Match result data
	 * @param callback Server response handler
	 */
	public boolean requestSubmitMatchResult(Activity activity, Bundle results, RequestCallback callback) {

		if (!shouldRequestSubmitMatchResults(activity)) {

			return false;
		}

		// The match id goes into the URL path. The results bundle is appended to the parameters
		// after the SDK action.
		String matchId = results.getString(PropellerSDKParam.MATCH_ID.value());

		/* Retrieve user preferences */

		Bundle userData = PropellerSDKStorage.loadUserDetails(activity);

		if (userData == null) {

			return false;
		}

		String userId = userData.getString(PropellerSDKUserDetail.ID.value());
		String userToken = userData.getString(PropellerSDKUserDetail.TOKEN.value());

		/* Prepare the parameters and execute the request */

		String baseUrl = (String) PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
		String url = (baseUrl + "/games/" + mGameID + "/matches/" + matchId + "/submit_score");

		ParameterMap params = new ParameterMap();
		params.add(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RESULT.value());

		PropellerSDKUtil.appendToParameterMap(params, results);

		requestOnUiThread(activity, RequestMethod.POST, url, params, callback, userId, userToken);
		return true;
	}

	/**
	 * Returns true if the application should perform a request to count currently active
	 * challenges.
	 */
	private boolean shouldRequestChallengeCounts() {

		PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
		PropellerSDKDynamicData data = PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;

		return cooldownManager.hasExpired(data.key());
	}

	/**
	 * Returns true if the application should perform a request to retrieve the dynamic data.
	 */
	private boolean shouldRequestDynamicData(Context context) {

		/* Without old data or without a checksum, new data is always requested. Otherwise,
		 * check for the cooldown status; never override a cooldown. */

		boolean shouldRequest = true;

		Bundle oldData = PropellerSDKStorage.loadDynamicData(context);

		if (oldData != null) {

			String checksum = oldData.getString(DataField.CHECKSUM.value());

			if (!TextUtils.isEmpty(checksum)) {

				PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
				PropellerSDKDynamicData data = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;

				shouldRequest = cooldownManager.hasExpired(data.key());
			}
		}

		return shouldRequest;
	}

	/**
	 * Returns true if the application should perform a request to retrieve the tournament
	 * informations.
	 */
	private boolean shouldRequestTournamentInfo() {

		PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
		PropellerSDKDynamicData data = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;

		return cooldownManager.hasExpired(data.key());
	}

	/**
	 * Returns true if the application should perform a request to retrieve user details.
	 */
	private boolean shouldRequestUserInfo(Context context) {

		/* Do we need new data? If we have an old user details, check if there is a user identifier
		 * and a token. If we have that, we don't need to require new user details.*/

		boolean shouldRequest = true;

		Bundle userData = PropellerSDKStorage.loadUserDetails(context);

		if (userData != null) {

			String uid = userData.getString(PropellerSDKUserDetail.ID.value());
			String token = userData.getString(PropellerSDKUserDetail.TOKEN.value());

			if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {

				shouldRequest = false;
			}
		}

		return shouldRequest;
	}

	/**
	 * Returns true if the application should perform a request to update the push notifications
	 * details.
	 */
	private boolean shouldRequestUpdatePushNotificationDetails(Context context) {

		// Inverse of shouldRequestUserInfo: true only when both a stored id and a token exist.
		boolean shouldRequest = false;

		Bundle userData = PropellerSDKStorage.loadUserDetails(context);

		if (userData != null) {

			String uid = userData.getString(PropellerSDKUserDetail.ID.value());
			String token = userData.getString(PropellerSDKUserDetail.TOKEN.value());

			if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {

				shouldRequest = true;
			}
		}

		return shouldRequest;
	}

	/**
	 * Returns true if the application should perform a request to transmit match results.
	 */
	private boolean shouldRequestSubmitMatchResults(Context context) {

		boolean shouldRequest = false;

		Bundle userData = PropellerSDKStorage.loadUserDetails(context);

		if (userData != null) {

			String uid = userData.getString(PropellerSDKUserDetail.ID.value());
			String token = userData.getString(PropellerSDKUserDetail.TOKEN.value());

			if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {

				shouldRequest = true;
			}
		}

		return shouldRequest;
	}

	/**
	 * Stricter than the should* checks. A missing user type or a "harvest" user is rejected even
	 * with an id and a token.
	 */
	private boolean hasValidUser(Context context) {

		if (context == null) {

			return false;
		}

		boolean valid = false;

		Bundle userData = PropellerSDKStorage.loadUserDetails(context);

		if (userData != null) {

			String type = userData.getString(PropellerSDKUserDetail.TYPE.value());

			if (type != null && !type.equals("harvest")) {

				String uid = userData.getString(PropellerSDKUserDetail.ID.value());
				String token = userData.getString(PropellerSDKUserDetail.TOKEN.value());

				if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {

					valid = true;
				}
			}
		}

		return valid;
	}

	/**
	 * Value type for dynamic data.
	 */
	public static enum DataType {

		STRING("string"),
		INTEGER("integer"),
		DECIMAL("decimal"),
		BOOLEAN("boolean"),
		IMAGE("image"),
		VIDEO("video");

		private static Map<String, DataType> sValueEnumMap = new HashMap<String, DataType>();

		private String mValue;

		static {

			// Enum constants are built before this static block runs, so values() is complete
			// here. findByValue returns null for an unknown string.
			for (DataType dataType : DataType.values()) {

				sValueEnumMap.put(dataType.value(), dataType);
			}
		}

		private DataType(String value) {

			mValue = value;
		}

		public String value() {

			return mValue;
		}

		public static DataType findByValue(String value) {

			return sValueEnumMap.get(value);
		}
	}

	/**
	 * Data fields for the request responses.
	 */
	public static enum DataField {

		RESULT("result"),
		DATA("data"),
		DATA_TYPE("dataType"),
		DATA_VALUE("dataValue"),
		CHECKSUM("checksum"),
		SUCCESS("success"),
		ERROR("error"),
		ERROR_CODE("errorcode"),
		TOKEN("token"),
		COUNT("count"),
		COUNTRIES("countries"),
		COUNTRY_CODE("countryCode"),
		NAME("name"),
		CAMPAIGN_NAME("campaignName"),
		SPONSOR_NAME("sponsorName"),
		START_DATE("startDate"),
		END_DATE("endDate"),
		SDK_LOGO("sdkLogo"),
		USER("user"),
		ID("id"),
		USER_TYPE("userType"),
		PLAYER_TOKEN("playerToken"),
		ANALYTICS_ID("analyticsId"),
		NOTIFICATIONS("notifications"),
		CREATED_AT("createdAt"),
		DAYS_SINCE_CREATED("daysSinceCreated"),
		TESTING_GROUP("testingGroup"),
		ANALYTICS_DIVISOR("analyticsDivisor"),
		USER_ID_LIST("userIDList");

		private String mValue;

		private DataField(String value) {

			mValue = value;
		}

		public String value() {

			return mValue;
		}
	}

	/**
	 * Request parameters.
	 */
	private enum Param {

		PID("pid"),
		GAME_ID("gid"),
		GAME_SECRET("secret"),
		DEVICE_ID("deviceID"),
		LOGIN("login"),
		PUSH_INFO("pushInfo"),
		PUSH_TOKEN("push_token"),
		PUSH_PROVIDER("push_provider"),
		PUSH_VERSION("push_version"),
		DEVICE_ID_ALT("device_id"),
		OLD_TOKEN("oldToken"),
		AUTH_USER("authuser"),
		AUTH_TOKEN("authtoken"),
		AUTH_GAME_ID("authgame"),
		FILTER("filter"),
		GLIST("glist"),
		PAGE("page"),
		SHOW("show"),
		PAGE_SIZE("page_size"),
		SIZE("size"),
		ORIENTATION("orientation");

		private String mValue;

		private Param(String value) {

			mValue = value;
		}

		public String value() {

			return mValue;
		}
	}

	/**
	 * Request HTTP method verbs.
	 */
	private enum RequestMethod {

		PUT,
		GET,
		DELETE,
		POST
	}

	/**
	 * Request callback methods.
	 */
	public static abstract class RequestCallback {

		public void onCompleted(Map<String, Object> result) {

		}

		public void onError(Map<String, Object> result) {
			
			// The default handlers only log. This one calls toString on result, so it expects a
			// non-null map.
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server responded with an error: " + result.toString());
		}

		public void onNonRecoverableError(Exception e) {
			
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Non-recoverable request error");
		}

		/**
		 * httpResponse is null when token renewal fails locally.
		 */
		public void onFailed(HttpResponse httpResponse) {
			
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Server request failed");
		}
	}
}
