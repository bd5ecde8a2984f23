package org.welnofen.lib.propeller;

/**
 * Local tournament notifications
 *
 * The value is the key of the message in a tournament's "notifications" data
 */
public enum PropellerSDKLocalNotification {

	/**
	 * Each value must match a key of the tournament's "notifications" data.
	 */
	TOURNAMENT_END("tournamentEnd"),
	TOURNAMENT_END_WARN("tournamentEndWarn"),
	TOURNAMENT_START("tournamentStart"),
	TOURNAMENT_START_WARN("tournamentStartWarn");

	private String mValue;

	private PropellerSDKLocalNotification(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}

	/**
	 * Returns the alarm id of this notification for a tournament
	 *
	 * @param tournamentId
	 *            The tournament id
	 */
	public String notificationId(String tournamentId) {
		// For example TOURNAMENT_END and tournament "42" give "tournamentEnd_42". Each of the four
		// types has its own id per tournament.
		return mValue + "_" + tournamentId;
	}
}
