package org.welnofen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Propeller SDK listener: the game extends it and hands it to {@link PropellerSDK#launch(PropellerSDKListener)}
 * to receive the outcome of the SDK session, the social requests and the SDK activity life cycle.
 *
 */
public abstract class PropellerSDKListener {

	/**
	 * The SDK session ended without a match
	 */
	public abstract void sdkCompletedWithExit();

	/**
	 * The SDK session ended with a match to play
	 *
	 * @param result
	 *            the match details (tournamentID, matchID, params ...)
	 */
	public abstract void sdkCompletedWithMatch(Map<String, Object> result);

	/**
	 * The SDK session failed
	 *
	 * @param reason
	 *            the failure message
	 * @param result
	 *            the failure data, may be null
	 */
	public abstract void sdkFailed(String reason, Map<String, Object> result);

	/**
	 * The SDK asks the game to log in with its social provider; the game answers with
	 * {@link PropellerSDK#sdkSocialLoginCompleted(Map)}
	 *
	 * @param allowCache
	 *            whether cached login data may be used
	 * @return true if the game handles the login
	 */
	public boolean sdkSocialLogin(boolean allowCache) {
		// By default the game does not handle the login.
		return false;
	}

	/**
	 * The SDK asks the game to post an invite; the game answers with {@link PropellerSDK#sdkSocialInviteCompleted()}
	 *
	 * @param inviteData
	 *            the invite details
	 * @return true if the game handles the invite
	 */
	public boolean sdkSocialInvite(Map<String, Object> inviteData) {
		// By default the game does not post the invite itself.
		return false;
	}

	/**
	 * The SDK asks the game to post a share; the game answers with {@link PropellerSDK#sdkSocialShareCompleted()}
	 *
	 * @param shareData
	 *            the share details
	 * @return true if the game handles the share
	 */
	public boolean sdkSocialShare(Map<String, Object> shareData) {
		// By default the game does not post the share itself.
		return false;
	}

	/**
	 * The life cycle callbacks are empty by default, so a game overrides only those it needs.
	 */
	public void sdkOnCreate(Context context, Bundle savedInstanceState) {
	}

	public void sdkOnRestart(Context context) {
	}

	public void sdkOnStart(Context context) {
	}

	public void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
	}

	public void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
	}

	public void sdkOnResume(Context context) {
	}

	public void sdkOnPause(Context context) {
	}

	public void sdkOnSaveInstanceState(Context context, Bundle outState) {
	}

	public void sdkOnStop(Context context) {
	}

	public void sdkOnDestroy(Context context) {
	}
}
