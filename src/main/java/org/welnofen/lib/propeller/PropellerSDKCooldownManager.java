package org.welnofen.lib.propeller;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the request cooldowns of the running application: a key is cooling down until its end date.
 * The caller stores the end dates that must outlive the process (see PropellerSDKStorage).
 *
 */
final class PropellerSDKCooldownManager {

	private static PropellerSDKCooldownManager sInstance;

	/**
	 * Held in memory only, so every cooldown ends with the process.
	 */
	private Map<String, Long> mEndDates = new HashMap<String, Long>();

	private PropellerSDKCooldownManager() {
	}

	static synchronized PropellerSDKCooldownManager instance() {
		if (sInstance == null) {
			sInstance = new PropellerSDKCooldownManager();
		}
		return sInstance;
	}

	/**
	 * Starts (or restarts) a cooldown
	 *
	 * @param context
	 *            Application related information
	 * @param key
	 *            The cooldown key
	 * @param duration
	 *            The cooldown duration in milliseconds
	 */
	synchronized void start(Context context, String key, long duration) {
		// The end is wall-clock time, so a duration of 60000 ends one minute from now. Restarting
		// a key replaces its end.
		mEndDates.put(key, System.currentTimeMillis() + duration);
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Cooldown " + key + " started for " + duration + " ms");
	}

	/**
	 * @return true if the cooldown of the key has ended or was never started
	 */
	synchronized boolean hasExpired(String key) {
		Long endDate = mEndDates.get(key);
		// An end equal to now counts as expired. Changing the device clock moves every end.
		return (endDate == null || endDate <= System.currentTimeMillis());
	}

	/**
	 * @return the end date of the cooldown of the key, null if it was never started
	 */
	synchronized Date getEndDate(String key) {
		Long endDate = mEndDates.get(key);
		return (endDate == null ? null : new Date(endDate));
	}

	synchronized void clear(String key) {
		mEndDates.remove(key);
	}
}
