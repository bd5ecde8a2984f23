/*
 * Builds analytics events and posts them, in one JSON array, to the analytics endpoint together
 * with any events left over from earlier sends. One instance, made by init and returned by
 * instance, holds the game and device fields added to each event. send reads the cache, clears it,
 * then posts; if the post fails or the reply lacks a true success flag, the whole batch is
 * appended back to the cache, while cache only appends without posting.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Propeller SDK analytics
 *
 * Posts events to the Welnofen API; events recorded while offline are cached and posted
 * with the next event sent online
 */
final class PropellerSDKAnalytics {

	/**
	 * Null until init runs, so instance() returns null before then.
	 */
	private static PropellerSDKAnalytics sInstance;

	private String mGameId;
	private String mAnalyticsId;
	private String mOSType;
	private String mOSVersion;
	private String mPlatform;
	private String mSDKVersion;
	private String mBuildNumber;

	private PropellerSDKAnalytics(String gameId, String analyticsId, String osType, String osVersion,
			String platform, String sdkVersion, String buildNumber) {
		mGameId = gameId;
		mAnalyticsId = analyticsId;
		mOSType = osType;
		mOSVersion = osVersion;
		mPlatform = platform;
		mSDKVersion = sdkVersion;
		mBuildNumber = buildNumber;
	}

	public static void init(String gameId, String analyticsId, String osType, String osVersion,
			String platform, String sdkVersion, String buildNumber) {
		sInstance = new PropellerSDKAnalytics(gameId, analyticsId, osType, osVersion,
				platform, sdkVersion, buildNumber);
	}

	public static PropellerSDKAnalytics instance() {
		return sInstance;
	}

	/**
	 * Posts the cached events and this event
	 *
	 * @param context Application related information
	 * @param event Event name
	 * @param properties Event properties, may be null
	 */
	public void send(final Context context, String event, Map<Property, Object> properties) {
		final JSONArray events = loadCache(context);
		events.put(createEvent(context, event, properties));
		// Cleared before the post so that events cached while it is in flight stay separate; on
		// failure storeCache appends the batch to them rather than overwriting, so with c cached
		// meanwhile a failed [a, b] leaves [c, a, b].
		PropellerSDKStorage.storeAnalyticsCacheData(context, null);

		String baseUrl = (String)PropellerSDKDynamicData.WELNOFEN_API_URL.value(context);
		Uri uri = Uri.parse(baseUrl + "/analytics/" + mAnalyticsId);

		ParameterMap params = new ParameterMap();
		// The whole batch travels as one form parameter holding the array's JSON text.
		params.add("events", events.toString());

		PropellerSDKUtil.getHttpClient(PropellerSDKUtil.getBaseUrl(uri)).post(
				PropellerSDKUtil.getUrlPath(uri), params, new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse httpResponse) {
				String body = httpResponse.getBodyAsString();
				// Needs HTTP 200 and a JSON body whose "success" is true; a 200 whose body is not
				// JSON or lacks that flag is cached again like an error.
				if (httpResponse.getStatus() == HttpURLConnection.HTTP_OK && isSuccess(body)) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Analytics sent: " + body);
				}
				else {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Analytics not accepted: " + body);
					storeCache(context, events);
				}
			}

			@Override
			public void onError(Exception e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem sending analytics");
				storeCache(context, events);
			}
		});
	}

	/**
	 * Keeps the event for the next send
	 *
	 * @param context Application related information
	 * @param event Event name
	 * @param properties Event properties, may be null
	 */
	public void cache(Context context, String event, Map<Property, Object> properties) {
		JSONArray events = new JSONArray();
		events.put(createEvent(context, event, properties));
		storeCache(context, events);
	}

	private JSONObject createEvent(Context context, String event, Map<Property, Object> properties) {
		JSONObject eventJSON = new JSONObject();
		JSONObject propertiesJSON = new JSONObject();

		try {
			// Caller properties go in first, so the fixed fields below replace any caller entry
			// with the same key.
			if (properties != null) {
				for (Map.Entry<Property, Object> entry : properties.entrySet()) {
					propertiesJSON.put(entry.getKey().value(), entry.getValue());
				}
			}

			String userAnalyticsId = null;
			Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
			// Without stored user details the id stays null, and putting a null value removes the
			// key from the JSON object, so the event has no userAnalyticsId.
			if (userDetails != null) {
				userAnalyticsId = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
			}

			propertiesJSON.put(Property.GAME_ID.value(), mGameId);
			propertiesJSON.put(Property.OS_TYPE.value(), mOSType);
			propertiesJSON.put(Property.OS_VERSION.value(), mOSVersion);
			propertiesJSON.put(Property.PLATFORM.value(), mPlatform);
			propertiesJSON.put(Property.SDK_VERSION.value(), mSDKVersion);
			propertiesJSON.put(Property.BUILD_NUMBER.value(), mBuildNumber);
			propertiesJSON.put(Property.USER_ANALYTICS_ID.value(), userAnalyticsId);
			// Milliseconds since the epoch, taken when the event is built, not when it is posted.
			propertiesJSON.put(Property.TIME.value(), System.currentTimeMillis());

			eventJSON.put("event", event);
			eventJSON.put("properties", propertiesJSON);
		}
		catch (JSONException jsonException) {
			// The event is still returned, holding only the fields put before the failure.
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException,
					"Problem building the analytics event " + event);
		}

		return eventJSON;
	}

	private static boolean isSuccess(String body) {
		JSONObject response = JSONHelper.parseJSONObject(body);
		// A body that is not a JSON object, or lacks "success", counts as failure.
		return (response != null && response.optBoolean("success"));
	}

	private static JSONArray loadCache(Context context) {
		String cacheData = PropellerSDKStorage.loadAnalyticsCacheData(context);
		// An empty or unparsable cache gives a fresh empty array, so the unparsable text is
		// dropped at the next store.
		if (!TextUtils.isEmpty(cacheData)) {
			try {
				return new JSONArray(cacheData);
			}
			catch (JSONException jsonException) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException,
						"Problem parsing the analytics cache");
			}
		}
		return new JSONArray();
	}

	private static void storeCache(Context context, JSONArray events) {
		JSONArray cache = loadCache(context);
		for (int i = 0; i < events.length(); i++) {
			cache.put(events.opt(i));
		}
		PropellerSDKStorage.storeAnalyticsCacheData(context, cache.toString());
	}

	/**
	 * Analytics event properties
	 */
	public static enum Property {

		APP_RUN_TYPE("appRunType"),
		TOURNAMENT_ID("tournamentId"),
		MATCH_ID("matchId"),
		GAME_ID("gameId"),
		OS_TYPE("osType"),
		OS_VERSION("osVersion"),
		PLATFORM("platform"),
		SDK_VERSION("sdkVersion"),
		BUILD_NUMBER("buildNumber"),
		USER_ANALYTICS_ID("userAnalyticsId"),
		TIME("time");

		private String mValue;

		private Property(String value) {
			mValue = value;
		}

		public String value() {
			return mValue;
		}
	}
}
