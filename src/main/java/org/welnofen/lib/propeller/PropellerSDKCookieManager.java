package org.welnofen.lib.propeller;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Cookie management of the web view content. Before Lollipop the cookies are saved through the
 * CookieSyncManager; since then the CookieManager saves them itself and flushes them on sync().
 *
 */
@SuppressWarnings("deprecation")
final class PropellerSDKCookieManager {

	private PropellerSDKCookieManager() {
	}

	static void initialize(Context context) {
		// Below Lollipop, createInstance must run before the other methods here, because
		// CookieSyncManager.getInstance throws until it has been created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(context);
		}
	}

	static void startSync() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().startSync();
		}
	}

	static void stopSync() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().stopSync();
		}
	}

	/**
	 * Saves the cookies in memory to persistent storage
	 */
	static void sync() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().sync();
		}
		else {
			CookieManager.getInstance().flush();
		}
	}

	static void removeAllCookies() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().removeAllCookie();
		}
		else {
			// With a null callback the removal runs asynchronously and its outcome is not
			// reported.
			CookieManager.getInstance().removeAllCookies(null);
		}
	}

	static void removeExpiredCookies() {
		// This is called on every version, with no Lollipop branch.
		CookieManager.getInstance().removeExpiredCookie();
	}

	static void removeSessionCookies() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().removeSessionCookie();
		}
		else {
			CookieManager.getInstance().removeSessionCookies(null);
		}
	}
}
