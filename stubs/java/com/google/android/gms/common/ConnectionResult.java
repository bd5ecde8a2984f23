/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base, served only from Google's Maven
 * repository): why a GoogleApiClient failed to connect and, when the user can fix it, the screen that does.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;
	/**
	 * An Intent here; Play services holds a PendingIntent.
	 */
	private final Intent mResolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/** Starts the resolution screen; its result comes back to the activity's onActivityResult with requestCode. */
	public void startResolutionForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(mResolution, requestCode);
	}
}
