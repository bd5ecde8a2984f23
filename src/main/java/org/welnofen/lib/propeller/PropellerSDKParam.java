package org.welnofen.lib.propeller;

/**
 * Parameter keys shared with the online SDK: the launch parameters sent as URL query parameters,
 * the protocol action parameters it sends back and the match result fields.
 *
 */
enum PropellerSDKParam {

	// Launch parameters
	SDK_ACTION("action"),
	/**
	 * The strings are the parameter names the online SDK uses. Renaming a constant is harmless,
	 * but changing a string breaks the exchange.
	 */
	LAUNCHER_VERSION("launcherVersion"),
	BUILD_NUMBER("buildNumber"),
	GAME_ID("gameID"),
	GAME_SECRET("gameSecret"),
	DEVICE_ID("deviceID"),
	LANG_CODE("langCode"),
	OS_TYPE("osType"),
	OS_VERSION("osVersion"),
	PLATFORM_VERSION("platformVersion"),
	NOTIFICATION_PROVIDER("notificationProvider"),
	NOTIFICATION_TOKEN("notificationToken"),
	NOTIFICATION_VERSION("notificationVersion"),
	SCREEN_DENSITY("screenDensity"),
	SCREEN_DIMENSION_1("screenDimension1"),
	SCREEN_DIMENSION_2("screenDimension2"),
	ORIENTATION("orientation"),
	DEVELOPMENT("development"),
	HOST_LOGIN("hostLogin"),
	USER_PRESENT("userPresent"),
	ANALYTICS_ID("analyticsId"),
	CACHE_BUST("cacheBust"),

	// Match result
	TOURNAMENT_ID("tournamentID"),
	/**
	 * Match result fields are sent together with TOURNAMENT_ID.
	 */
	MATCH_ID("matchID"),
	SCORE("score"),

	// Protocol action parameters
	WIDTH("width"),
	HEIGHT("height"),
	SCALE("scale"),
	AMOUNT("amount"),
	SOUND_ID("soundID"),
	WHITELIST("whitelist"),
	/**
	 * Some wire names differ from the constant names, for example WEBSITE is "url" and
	 * EMAIL_TARGET is "to".
	 */
	WEBSITE("url"),
	EMAIL_TARGET("to"),
	EMAIL_SUBJECT("subject"),
	EMAIL_BODY("body"),
	MESSAGE("message"),
	CALLBACK("callback"),
	ALLOW_CACHE("allowCache"),
	ENABLE("enable"),
	REQUEST_GARBAGE_COLLECTION("requestGC"),
	MY_TURN("myTurn"),
	STATUS("status");

	private String mValue;

	private PropellerSDKParam(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
