package org.welnofen.lib.propeller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import org.json.JSONObject;

/**
 * Virtual goods server client
 *
 * A session (transaction) over the user's undelivered virtual goods is connected,
 * queried, processed (goods delivered) and disconnected; each server response is
 * handed to the listener
 */
final class WelnofenTransactionAPI {

	private static WelnofenTransactionAPI sInstance;

	private WelnofenTransactionAPIListener mListener;
	private String mGameID;
	private String mTransactionID;

	private WelnofenTransactionAPI() {
	}

	/**
	 * Creates the client once, then updates its listener and game; an open session is kept.
	 * Requests authenticate with the stored user details, the game secret is not sent.
	 */
	public static void init(Activity activity, WelnofenTransactionAPIListener listener,
			String gameId, String gameSecret) {
		// A later init keeps this instance and its mTransactionID; only the listener and game
		// change.
		if (sInstance == null) {
			sInstance = new WelnofenTransactionAPI();
		}
		sInstance.mListener = listener;
		sInstance.mGameID = gameId;
	}

	/**
	 * Null until init has been called.
	 */
	public static WelnofenTransactionAPI instance() {
		return sInstance;
	}

	/**
	 * Returns true while a session is open
	 */
	public boolean vgServerActive() {
		// An empty transaction id counts as no session, just like null.
		return !TextUtils.isEmpty(mTransactionID);
	}

	/**
	 * Returns the open session's transaction id, or null
	 */
	public String vgServerTransactionID() {
		return mTransactionID;
	}

	/**
	 * Sends a message to the virtual goods server
	 *
	 * @param activity Application related information
	 * @param message The message
	 * @return false if it cannot be sent (no user, or no session for a message other than connect)
	 */
	public boolean sendMessageToVGServer(Activity activity, final VGServerMessage message) {
		Bundle userData = PropellerSDKStorage.loadUserDetails(activity);
		// A missing details Bundle and a missing key both give null here and end in the no-user
		// branch below.
		String userId = (userData == null) ? null : userData.getString(PropellerSDKUserDetail.ID.value());
		String token = (userData == null) ? null : userData.getString(PropellerSDKUserDetail.TOKEN.value());

		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "No user for " + message.name());
			return false;
		}

		String url = (String)PropellerSDKDynamicData.TRANSACTION_API_URL.value(activity)
				+ "/games/" + mGameID + "/transactions/";
		// Connect posts to ".../games/<game>/transactions/connect"; the others post to
		// ".../transactions/<transactionID>/query" and the like.
		if (message == VGServerMessage.VGSM_CONNECT) {
			url += message.value();
		}
		else if (vgServerActive()) {
			url += mTransactionID + "/" + message.value();
		}
		else {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "No virtual goods session for " + message.name());
			return false;
		}

		ParameterMap params = new ParameterMap();
		params.add("authuser", userId);
		params.add("authtoken", token);
		params.add("authgame", mGameID);

		Uri uri = Uri.parse(url);
		// The answer arrives in the callback; returning true only means the request was sent.
		PropellerSDKUtil.getHttpClient(PropellerSDKUtil.getBaseUrl(uri)).post(
				PropellerSDKUtil.getUrlPath(uri), params, new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse httpResponse) {
				handleResponse(message, JSONHelper.parseJSONObject(httpResponse.getBodyAsString()));
			}

			@Override
			public void onError(Exception e) {
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Virtual goods server request failed");
				// A failed request is reported like a non-JSON body: netSuccess false and a null
				// Bundle.
				handleResponse(message, null);
			}
		});

		return true;
	}

	private void handleResponse(VGServerMessage message, JSONObject response) {
		// Disconnect ends the session locally before the answer is checked, even when the request
		// failed.
		if (message == VGServerMessage.VGSM_DISCONNECT) {
			mTransactionID = null;
		}

		if (response == null) {
			mListener.welnofenTransactionAPICallback(false, null);
			return;
		}

		// optBoolean gives false when "success" is absent, so such an answer counts as a failure.
		boolean success = response.optBoolean("success");
		Bundle netResult = new Bundle();
		netResult.putBoolean("success", success);
		// The response type travels as its ordinal, so the order of VGServerResponse is part of
		// what listeners see.
		netResult.putInt("type", message.response().ordinal());

		if (!success) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
					message.name() + " failed: " + response.optString("errorcode"));
		}
		else if (message == VGServerMessage.VGSM_CONNECT) {
			JSONObject result = response.optJSONObject("result");
			// A successful connect without result.transactionID leaves no session, and "result" is
			// then false.
			mTransactionID = (result == null) ? null : result.optString("transactionID", null);
			netResult.putBoolean("result", vgServerActive());
		}
		else if (message == VGServerMessage.VGSM_QUERY) {
			// String.valueOf turns a missing result into the string "null".
			netResult.putString("result", String.valueOf(response.opt("result")));
		}
		else {
			netResult.putBoolean("result", response.optBoolean("result"));
		}

		mListener.welnofenTransactionAPICallback(true, netResult);
	}

	/**
	 * Messages to the virtual goods server, each answered by its response type
	 */
	public static enum VGServerMessage {

		VGSM_CONNECT("connect", VGServerResponse.VGSR_CONNECTED),
		VGSM_QUERY("query", VGServerResponse.VGSR_QUERYRESULT),
		VGSM_PROCESS("process", VGServerResponse.VGSR_PROCESSED),
		VGSM_DISCONNECT("disconnect", VGServerResponse.VGSR_CLOSED);

		private String mValue;
		private VGServerResponse mResponse;

		private VGServerMessage(String value, VGServerResponse response) {
			mValue = value;
			mResponse = response;
		}

		public String value() {
			return mValue;
		}

		public VGServerResponse response() {
			return mResponse;
		}
	}

	/**
	 * Virtual goods server response types (the "type" ordinal of a result)
	 */
	public static enum VGServerResponse {

		/**
		 * Keep this order; the ordinals are sent to listeners as "type".
		 */
		VGSR_CONNECTED,
		VGSR_QUERYRESULT,
		VGSR_PROCESSED,
		VGSR_CLOSED
	}
}
