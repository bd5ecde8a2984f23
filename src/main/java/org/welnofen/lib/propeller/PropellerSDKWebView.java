package org.welnofen.lib.propeller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView the SDK activity renders the online SDK in.
 * <p>
 * This is a non-public class intended for internal SDK use only.
 *
 */
class PropellerSDKWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public PropellerSDKWebView(Context context) {
		super(context);

		// The online SDK drives the host through JavaScript and keeps its state in DOM storage
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}

	/**
	 * Enables or disables multi touch (pinch) zooming
	 *
	 * @param enable
	 *            true to enable pinch zooming
	 */
	public void enableMultiTouch(boolean enable) {
		WebSettings settings = getSettings();
		// Both settings follow the one flag, so pinch zooming and the built-in controls are always
		// on or off together.
		settings.setSupportZoom(enable);
		settings.setBuiltInZoomControls(enable);
	}

	/**
	 * Frees memory held by the WebView when the system runs low on memory
	 */
	@SuppressWarnings("deprecation")
	public void free() {
		freeMemory();
	}

	/**
	 * Stops loading, detaches the WebView from its parent and destroys it
	 */
	public void cleanUp() {
		stopLoading();

		// The parent is null before attaching and may be a non-ViewGroup; instanceof covers both
		// cases.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup)getParent()).removeView(this);
		}

		// Detach and clear children before destroy(); the WebView must not be used after
		// destroy().
		removeAllViews();
		destroy();
	}
}
