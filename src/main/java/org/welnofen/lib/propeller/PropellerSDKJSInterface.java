package org.welnofen.lib.propeller;

import android.webkit.JavascriptInterface;

/**
 * The host JavaScript interface the SDK activity injects into its WebView as "welnofenHostInterface".
 * The online SDK calls it with protocol action queries
 * (URL encoded key=value pairs joined by '&', the action under the PropellerSDKParam.SDK_ACTION key).
 *
 */
public final class PropellerSDKJSInterface {

	private PropellerSDKActivity mActivity;

	public PropellerSDKJSInterface(PropellerSDKActivity activity) {
		mActivity = activity;
	}

	/**
	 * Hands a protocol action query to the SDK activity; the action runs on the UI thread
	 *
	 * @param query
	 *            the URL encoded protocol action query
	 */
	@JavascriptInterface
	public void handleProtocolAction(final String query) {
		// JavaScript interface methods run on a WebView background thread. Posting to the UI
		// thread lets the activity handle the action on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.handleProtocolAction(query);
			}
		});
	}
}
