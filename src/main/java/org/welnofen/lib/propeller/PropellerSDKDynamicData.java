package org.welnofen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;
import org.welnofen.lib.propeller.WelnofenAPI.DataType;
import org.json.JSONObject;

/**
 * Settings the backend can change through the dynamic data (see PropellerSDK.handleDynamicData):
 * each is stored under its key as the JSON {dataType, dataValue}; without a stored value of its
 * data type, a setting has its default value. Integer settings are Longs, the others (strings,
 * image URLs) Strings.
 *
 */
enum PropellerSDKDynamicData {

	// Servers, by default those of the current environment
	ONLINE_SDK_URL("onlineSdkUrl", DataType.STRING, null),
	WELNOFEN_API_URL("welnofenApiUrl", DataType.STRING, null),
	TOURNAMENT_API_URL("tournamentApiUrl", DataType.STRING, null),
	CHALLENGE_API_URL("challengeApiUrl", DataType.STRING, null),
	CDN_API_URL("cdnApiUrl", DataType.STRING, null),
	TRANSACTION_API_URL("transactionApiUrl", DataType.STRING, null),

	// Request cooldowns in seconds
	COOLDOWN_SYNC_TOURNAMENT_INFO("cooldownSyncTournamentInfo", DataType.INTEGER, 300L),
	COOLDOWN_REQUEST_DYNAMIC_DATA("cooldownRequestDynamicData", DataType.INTEGER, 300L),
	COOLDOWN_SYNC_CHALLENGE_COUNTS("cooldownSyncChallengeCounts", DataType.INTEGER, 60L),

	// Match result submission retries (0 retries forever) and the delay between them in milliseconds
	REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT("requestRetryLimitSubmitMatchResult", DataType.INTEGER, 3L),
	REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT("requestRetryDelaySubmitMatchResult", DataType.INTEGER, 30000L),

	// One user in this many sends analytics
	ANALYTICS_SAMPLING_FACTOR("analyticsSamplingFactor", DataType.INTEGER, 1L),

	// Loading screen: timeout in milliseconds, background color, cached images
	TIMEOUT_LOADING_SCREEN("timeoutLoadingScreen", DataType.INTEGER, 30000L),
	COLOR_LOADING_SCREEN("colorLoadingScreen", DataType.STRING, "#000000"),
	LANDSCAPE_LOADING_SCREEN("landscapeLoadingScreen", DataType.IMAGE, null),
	PORTRAIT_LOADING_SCREEN("portraitLoadingScreen", DataType.IMAGE, null);

	private String mKey;
	private DataType mDataType;
	private Object mDefaultValue;

	private PropellerSDKDynamicData(String key, DataType dataType, Object defaultValue) {
		mKey = key;
		mDataType = dataType;
		mDefaultValue = defaultValue;
	}

	public String key() {
		return mKey;
	}

	/**
	 * @return the value without dynamic data
	 */
	public Object defaultValue() {
		// Before an environment is set, the server settings default to the production servers.
		PropellerSDKEnvironment environment = PropellerSDK.getEnvironment();
		if (environment == null) {
			environment = PropellerSDKEnvironment.PRODUCTION;
		}
		// Only the server settings take their default from the environment. Their own default
		// values are null, so a new server setting also needs a case here.
		switch (this) {
			case ONLINE_SDK_URL:
				return environment.onlineSdkUrl();
			case WELNOFEN_API_URL:
				return environment.welnofenApiUrl();
			case TOURNAMENT_API_URL:
				return environment.tournamentApiUrl();
			case CHALLENGE_API_URL:
				return environment.challengeApiUrl();
			case CDN_API_URL:
				return environment.cdnApiUrl();
			case TRANSACTION_API_URL:
				return environment.transactionApiUrl();
			default:
				return mDefaultValue;
		}
	}

	/**
	 * @param context
	 *            Application related information
	 * @return the stored dynamic data value, else the default value
	 */
	public Object value(Context context) {
		Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);
		// Bundle.getString gives null for a missing key, and parsing null gives no data, so the
		// setting falls back to its default.
		JSONObject data = JSONHelper.parseJSONObject(dynamicData == null ? null : dynamicData.getString(mKey));
		// A value stored under another data type, or a JSON null value, is ignored. IMAGE settings
		// return the stored string itself.
		if (data != null && mDataType.value().equals(data.optString(WelnofenAPI.DataField.DATA_TYPE.value()))
				&& !data.isNull(WelnofenAPI.DataField.DATA_VALUE.value())) {
			String dataValue = data.optString(WelnofenAPI.DataField.DATA_VALUE.value());
			try {
				// For example "300" gives 300L. "3.5" or "" throws NumberFormatException, which is
				// logged, and then the default is returned.
				return (mDataType == DataType.INTEGER ? Long.valueOf(dataValue) : dataValue);
			}
			catch (NumberFormatException numberFormatException) {
				PropellerSDKUtil.log(LogLevel.WARN, numberFormatException,
						"Invalid dynamic data value for " + mKey + ": " + dataValue);
			}
		}
		return defaultValue();
	}
}
