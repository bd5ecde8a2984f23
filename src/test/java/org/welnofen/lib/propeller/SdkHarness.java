package org.welnofen.lib.propeller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import galnofen.unity.androidbridge.PropellerUnityActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welnofen.backend.WelnofenBackend;

/**
 * Shared set-up of the SDK tests: a fresh SDK (its statics outlive a Robolectric test), the backend stand-in,
 * the game's activity started from the launcher intent, and the SDK's local broadcasts.
 */
abstract class SdkHarness {
	static final String GAME_ID = "hkorchard";
	static final String GAME_SECRET = "s3cret";

	final Context mContext = RuntimeEnvironment.getApplication();
	final WelnofenBackend mServer = new WelnofenBackend(GAME_ID, GAME_SECRET);
	final List<Intent> mBroadcasts = new ArrayList<Intent>();
	ActivityController<PropellerUnityActivity> mController;
	PropellerUnityActivity mActivity;

	@Before
	public void startServerAndGame() throws Exception {
		// Started first: startGame calls useAsDebugServers, which reads this server's port.
		mServer.start();
		startGame(mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PropellerSDKChallengeCountChanged", "PropellerSDKTournamentInfo",
				"PropellerSDKVirtualGoodList", "PropellerSDKVirtualGoodRollback"}) {
			filter.addAction(action);
		}
		// Registered after the activity's setup, so broadcasts sent during it are not recorded;
		// startGame never clears the list, so earlier ones stay.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mBroadcasts.add(intent);
			}
		}, filter);
	}

	/** A start of the app in a new process (the SDK's statics are gone, its storage stays): the game's activity. */
	void startGame(Intent launcher) throws Exception {
		for (Class<?> type : new Class<?>[] {PropellerSDK.class, WelnofenAPI.class, WelnofenTransactionAPI.class,
				PropellerSDKAnalytics.class, PropellerSDKCooldownManager.class}) {
			for (Field field : type.getDeclaredFields()) {
				// Only non-final statics are reset: a fresh fair 1-permit Semaphore, false for a
				// boolean, null for the rest. A static of another primitive type would make set()
				// throw IllegalArgumentException.
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, field.getType() == Semaphore.class ? new Semaphore(1, true)
							: field.getType() == boolean.class ? (Object)false : null);
				}
			}
		}
		mServer.useAsDebugServers();
		// setup() runs create, start and resume, so the activity is resumed on return.
		mController = Robolectric.buildActivity(PropellerUnityActivity.class, launcher).setup();
		mActivity = mController.get();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The game's initialize call, then waits until the backend logged the device in. */
	PropellerSDK initialize() throws Exception {
		PropellerSDK.initialize(GAME_ID, GAME_SECRET);
		// Holds once the login answer has been handled on the main looper and the token stored.
		waitFor(() -> userDetails().getString(PropellerSDKUserDetail.TOKEN.value()) != null);
		return PropellerSDK.instance();
	}

	Bundle userDetails() {
		return PropellerSDKStorage.loadUserDetails(mContext);
	}

	/** Runs the main looper (HTTP answers are posted there from the client's thread) until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000L;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			// Gives the HTTP client's thread time to run before the looper is idled again.
			Thread.sleep(10L);
		}
	}
}
