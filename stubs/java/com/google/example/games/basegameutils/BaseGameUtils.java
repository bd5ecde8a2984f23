/*
 * Stand-in for BaseGameUtils, the helper of Google's Play Games samples (copied into games as source, served by
 * no registry): resolves a failed GoogleApiClient connection.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

	/**
	 * Starts the failure's resolution for requestCode when it has one, otherwise shows fallbackErrorMessage.
	 *
	 * @return true when a resolution was started (its result comes to the activity's onActivityResult)
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			Log.d("BaseGameUtils", "resolving connection error " + result.getErrorCode());
			result.startResolutionForResult(activity, requestCode);
			return true;
		}
		// Always this message; the sample first tries Play services' error dialog.
		new AlertDialog.Builder(activity).setMessage(fallbackErrorMessage)
				.setNeutralButton(android.R.string.ok, null).create().show();
		return false;
	}
}
