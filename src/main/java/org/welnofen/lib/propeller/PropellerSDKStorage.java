package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent data of the SDK, kept in one shared preferences file. Bundles are kept as JSON
 * objects; a missing or unreadable Bundle loads as an empty Bundle. Storing null clears a value.
 *
 */
final class PropellerSDKStorage {

	/**
	 * Changing the file name leaves all stored data behind in the old file.
	 */
	private static final String PREFERENCES_NAME = "PropellerSDK";

	/**
	 * These keys are persisted, so renaming one loses the value stored under the old key.
	 */
	private static final String KEY_USER_DETAILS = "userDetails";
	private static final String KEY_DYNAMIC_DATA = "dynamicData";
	private static final String KEY_CACHED_IMAGE_DATA = "cachedImageData";
	private static final String KEY_LAST_MATCH_RESULT = "lastMatchResult";
	private static final String KEY_LAST_ONLINE_MATCH_RESULT = "lastOnlineMatchResult";
	private static final String KEY_SOCIAL_LOGIN = "socialLogin";
	private static final String KEY_TOURNAMENT_INFO = "tournamentInfo";
	private static final String KEY_ANALYTICS_CACHE = "analyticsCache";
	/**
	 * For example, the key "syncTournamentInfo" is stored as "cooldown.syncTournamentInfo".
	 */
	private static final String KEY_COOLDOWN_PREFIX = "cooldown.";
	private static final String KEY_APPLICATION_FIRST_RUN = "applicationFirstRun";
	private static final String KEY_APPLICATION_ICON = "applicationIcon";
	private static final String KEY_ENABLED_NOTIFICATIONS_MASK = "enabledNotificationsMask";

	private PropellerSDKStorage() {
	}

	static Bundle loadUserDetails(Context context) {
		return loadBundle(context, KEY_USER_DETAILS);
	}

	static boolean storeUserDetails(Context context, Bundle userDetails) {
		return storeBundle(context, KEY_USER_DETAILS, userDetails);
	}

	/**
	 * @return the dynamic data: the checksum and, by key, each value as its {dataType, dataValue} JSON
	 */
	static Bundle loadDynamicData(Context context) {
		return loadBundle(context, KEY_DYNAMIC_DATA);
	}

	static boolean storeDynamicData(Context context, Bundle dynamicData) {
		return storeBundle(context, KEY_DYNAMIC_DATA, dynamicData);
	}

	/**
	 * @return the file paths of the cached images by dynamic data key
	 */
	static Bundle loadCachedImageData(Context context) {
		return loadBundle(context, KEY_CACHED_IMAGE_DATA);
	}

	static boolean storeCachedImageData(Context context, Bundle cachedImageData) {
		return storeBundle(context, KEY_CACHED_IMAGE_DATA, cachedImageData);
	}

	/**
	 * @return the match result waiting to be submitted to the server
	 */
	static Bundle loadLastMatchResultData(Context context) {
		return loadBundle(context, KEY_LAST_MATCH_RESULT);
	}

	static boolean storeLastMatchResultData(Context context, Bundle matchResult) {
		return storeBundle(context, KEY_LAST_MATCH_RESULT, matchResult);
	}

	/**
	 * @return the match result waiting to be shown by the online SDK
	 */
	static Bundle loadLastOnlineMatchResultData(Context context) {
		return loadBundle(context, KEY_LAST_ONLINE_MATCH_RESULT);
	}

	static boolean storeLastOnlineMatchResultData(Context context, Bundle matchResult) {
		return storeBundle(context, KEY_LAST_ONLINE_MATCH_RESULT, matchResult);
	}

	static String loadSocialLoginData(Context context) {
		// Null if nothing is stored.
		return getPreferences(context).getString(KEY_SOCIAL_LOGIN, null);
	}

	static boolean storeSocialLoginData(Context context, String socialLoginData) {
		return storeString(context, KEY_SOCIAL_LOGIN, socialLoginData);
	}

	/**
	 * @return the JSON array of the tournaments
	 */
	static String loadTournamentInfoData(Context context) {
		return getPreferences(context).getString(KEY_TOURNAMENT_INFO, null);
	}

	static boolean storeTournamentInfoData(Context context, String tournamentInfoData) {
		return storeString(context, KEY_TOURNAMENT_INFO, tournamentInfoData);
	}

	/**
	 * @return the JSON array of the analytics events waiting to be sent
	 */
	static String loadAnalyticsCacheData(Context context) {
		return getPreferences(context).getString(KEY_ANALYTICS_CACHE, null);
	}

	static boolean storeAnalyticsCacheData(Context context, String analyticsCacheData) {
		return storeString(context, KEY_ANALYTICS_CACHE, analyticsCacheData);
	}

	/**
	 * @return the end date in milliseconds of the cooldown of the key, 0 if none
	 */
	static long loadCooldownData(Context context, String key) {
		// A missing cooldown reads as 0, which is always in the past.
		return getPreferences(context).getLong(KEY_COOLDOWN_PREFIX + key, 0L);
	}

	static boolean storeCooldownData(Context context, String key, long endDate) {
		// commit writes synchronously and returns whether the write succeeded.
		return getPreferences(context).edit().putLong(KEY_COOLDOWN_PREFIX + key, endDate).commit();
	}

	static boolean storeCooldownData(Context context, String key, Date endDate) {
		if (endDate == null) {
			// A null end date removes the cooldown, which then loads as 0.
			return getPreferences(context).edit().remove(KEY_COOLDOWN_PREFIX + key).commit();
		}
		return storeCooldownData(context, key, endDate.getTime());
	}

	/**
	 * Records the application run: whether it is the first run of the application, and its icon
	 */
	static boolean storeApplicationData(Activity activity) {
		SharedPreferences preferences = getPreferences(activity);
		// The first-run flag is true only on the first call, when the key is still absent; every
		// later call stores false. The icon is stored again on each call.
		return preferences.edit()
				.putBoolean(KEY_APPLICATION_FIRST_RUN, !preferences.contains(KEY_APPLICATION_FIRST_RUN))
				.putInt(KEY_APPLICATION_ICON, PropellerSDKUtil.getApplicationIconResId(activity))
				.commit();
	}

	/**
	 * @return true if the application runs for the first time (nothing recorded before this run)
	 */
	static boolean loadApplicationFirstRun(Context context) {
		// This reads true until storeApplicationData has run once.
		return getPreferences(context).getBoolean(KEY_APPLICATION_FIRST_RUN, true);
	}

	/**
	 * @return the application icon resource id, 0 if unknown
	 */
	static int loadApplicationIconData(Context context) {
		return getPreferences(context).getInt(KEY_APPLICATION_ICON, 0);
	}

	/**
	 * Tells a mask never stored apart from a stored mask of 0, because both load as 0.
	 */
	static boolean hasEnabledNotificationsMask(Context context) {
		return getPreferences(context).contains(KEY_ENABLED_NOTIFICATIONS_MASK);
	}

	/**
	 * @return the mask of the enabled notification types, 0 if none
	 */
	static int loadEnabledNotificationsMask(Context context) {
		return getPreferences(context).getInt(KEY_ENABLED_NOTIFICATIONS_MASK, 0);
	}

	static boolean storeEnabledNotificationsMask(Context context, int mask) {
		return getPreferences(context).edit().putInt(KEY_ENABLED_NOTIFICATIONS_MASK, mask).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		// All SDK data lives in this one private file.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static boolean storeString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Null removes the key instead of storing an empty value, so loading gives null again.
		if (value == null) {
			editor.remove(key);
		}
		else {
			editor.putString(key, value);
		}
		// commit blocks until written. Its result is what every store method returns.
		return editor.commit();
	}

	private static Bundle loadBundle(Context context, String key) {
		String json = getPreferences(context).getString(key, null);
		// A missing key and unreadable JSON both give an empty Bundle, the latter with a warning,
		// so callers never get null.
		if (json != null) {
			try {
				// The value is read back as stored text through JSON, then a Map, then a Bundle.
				return PropellerSDKUtil.toBundle(JSONHelper.toMap(new JSONObject(json)));
			}
			catch (JSONException jsonException) {
				PropellerSDKUtil.log(LogLevel.WARN, jsonException, "Problem reading stored " + key);
			}
		}
		return new Bundle();
	}

	private static boolean storeBundle(Context context, String key, Bundle value) {
		String json = null;
		// A null Bundle leaves json null, which storeString turns into removing the key.
		if (value != null) {
			try {
				json = JSONHelper.toJSONObject(PropellerSDKUtil.toMap(value)).toString();
			}
			catch (JSONException jsonException) {
				PropellerSDKUtil.log(LogLevel.WARN, jsonException, "Problem storing " + key);
				// On a conversion failure the value stored before stays in place.
				return false;
			}
			catch (IllegalArgumentException illegalArgumentException) {
				// This is handled like a JSONException: the stored value is kept and false is
				// returned.
				PropellerSDKUtil.log(LogLevel.WARN, illegalArgumentException, "Problem storing " + key);
				return false;
			}
		}
		return storeString(context, key, json);
	}
}
