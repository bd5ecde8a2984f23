package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Orientations the SDK content can be rendered in.
 *
 */
enum PropellerSDKOrientation {

	LANDSCAPE("landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
	PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
	AUTO("auto", ActivityInfo.SCREEN_ORIENTATION_SENSOR),
	/**
	 * UNSPECIFIED is never requested. screenOrientation replaces it with the sensor orientation of
	 * the current category.
	 */
	CURRENT_AUTO("current_auto", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

	/**
	 * findByValue returns null for an unknown value.
	 */
	private static Map<String, PropellerSDKOrientation> sValueEnumMap = new HashMap<String, PropellerSDKOrientation>();

	private String mValue;
	private int mScreenOrientation;

	static {
		// The enum constants are built before this static block runs, so values() holds them all
		// here.
		for (PropellerSDKOrientation orientation : PropellerSDKOrientation.values()) {
			sValueEnumMap.put(orientation.value(), orientation);
		}
	}

	private PropellerSDKOrientation(String value, int screenOrientation) {
		mValue = value;
		mScreenOrientation = screenOrientation;
	}

	public String value() {
		return mValue;
	}

	public static PropellerSDKOrientation findByValue(String value) {
		return sValueEnumMap.get(value);
	}

	/**
	 * Returns the orientation category, LANDSCAPE or PORTRAIT; the automatic orientations take the category
	 * of the current device configuration
	 *
	 * @param context
	 *            the current context
	 * @return the orientation category
	 */
	public PropellerSDKOrientation category(Context context) {
		if (this == LANDSCAPE || this == PORTRAIT) {
			return this;
		}

		// Any configuration other than portrait, undefined included, counts as LANDSCAPE.
		int orientation = context.getResources().getConfiguration().orientation;
		return (orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT : LANDSCAPE);
	}

	/**
	 * Returns the requested screen orientation (ActivityInfo.SCREEN_ORIENTATION_*); CURRENT_AUTO keeps the
	 * category of the current device configuration and follows the sensor within it
	 *
	 * @param context
	 *            the current context
	 * @return the screen orientation
	 */
	public int screenOrientation(Context context) {
		if (this == CURRENT_AUTO) {
			// For example, a device currently in portrait gives
			// SCREEN_ORIENTATION_SENSOR_PORTRAIT.
			return category(context).mScreenOrientation;
		}

		return mScreenOrientation;
	}
}
