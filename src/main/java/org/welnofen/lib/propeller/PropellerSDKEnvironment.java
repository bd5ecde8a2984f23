/*
 * Holds the server sets the SDK can talk to: the online SDK, Welnofen API, tournament, challenge,
 * CDN and transaction URLs plus an analytics identifier for each environment.
 * PropellerSDKDynamicData.defaultValue reads these getters for its URL settings, falling back to
 * PRODUCTION when no environment is chosen. PRODUCTION and SANDBOX are fixed at construction,
 * while DEBUG is filled in later through setDebugEnvironment.
 */
package org.welnofen.lib.propeller;

/**
 * Server environments of the SDK: the online SDK (hub), Welnofen API, tournament, challenge, CDN
 * and transaction servers, and the analytics identifier used with them.
 * <p>
 * The DEBUG environment has no servers until {@link #setDebugEnvironment} defines them.
 */
enum PropellerSDKEnvironment {
	PRODUCTION("production",
			"https://sdk.welnofen.example",
			"https://api.welnofen.example",
			"https://tournament.welnofen.example",
			"https://challenge.welnofen.example",
			"https://cdn.welnofen.example",
			"https://transaction.welnofen.example",
			"production-analytics"),
	SANDBOX("sandbox",
			"https://sdk-sandbox.welnofen.example",
			"https://api-sandbox.welnofen.example",
			"https://tournament-sandbox.welnofen.example",
			"https://challenge-sandbox.welnofen.example",
			"https://cdn-sandbox.welnofen.example",
			"https://transaction-sandbox.welnofen.example",
			"sandbox-analytics"),
	/**
	 * Until setDebugEnvironment runs, every DEBUG getter except value returns null, so the dynamic
	 * data URL defaults are null for this environment.
	 */
	DEBUG("debug", null, null, null, null, null, null, null);

	private String mValue;
	/**
	 * Not final because set reassigns these fields after construction for DEBUG.
	 */
	private String mOnlineSdkUrl;
	private String mWelnofenApiUrl;
	private String mTournamentApiUrl;
	private String mChallengeApiUrl;
	private String mCdnApiUrl;
	private String mTransactionApiUrl;
	private String mAnalyticsId;

	private PropellerSDKEnvironment(String value, String onlineSdkUrl, String welnofenApiUrl,
			String tournamentApiUrl, String challengeApiUrl, String cdnApiUrl,
			String transactionApiUrl, String analyticsId) {
		mValue = value;
		set(onlineSdkUrl, welnofenApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl,
				transactionApiUrl, analyticsId);
	}

	/**
	 * Shared by the constructor and setDebugEnvironment so both assign the same seven fields in
	 * one place.
	 */
	private void set(String onlineSdkUrl, String welnofenApiUrl, String tournamentApiUrl,
			String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String analyticsId) {
		mOnlineSdkUrl = onlineSdkUrl;
		mWelnofenApiUrl = welnofenApiUrl;
		mTournamentApiUrl = tournamentApiUrl;
		mChallengeApiUrl = challengeApiUrl;
		mCdnApiUrl = cdnApiUrl;
		mTransactionApiUrl = transactionApiUrl;
		mAnalyticsId = analyticsId;
	}

	/**
	 * Defines the servers of the DEBUG environment.
	 */
	static void setDebugEnvironment(String onlineSdkUrl, String welnofenApiUrl,
			String tournamentApiUrl, String challengeApiUrl, String cdnApiUrl,
			String transactionApiUrl, String analyticsId) {
		// Enum constants are single process-wide instances, so this changes what every later
		// reader of DEBUG sees.
		DEBUG.set(onlineSdkUrl, welnofenApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl,
				transactionApiUrl, analyticsId);
	}

	public String value() {
		return mValue;
	}

	public String onlineSdkUrl() {
		return mOnlineSdkUrl;
	}

	public String welnofenApiUrl() {
		return mWelnofenApiUrl;
	}

	public String tournamentApiUrl() {
		return mTournamentApiUrl;
	}

	public String challengeApiUrl() {
		return mChallengeApiUrl;
	}

	public String cdnApiUrl() {
		return mCdnApiUrl;
	}

	public String transactionApiUrl() {
		return mTransactionApiUrl;
	}

	public String analyticsId() {
		return mAnalyticsId;
	}
}
