/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base, served only from Google's Maven
 * repository). connect() answers on the main thread, as the real client does: it connects when the device has a
 * Google account, otherwise it fails with SIGN_IN_REQUIRED, resolvable by the system's account chooser.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private static final String TAG = "GoogleApiClient";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
		private final List<String> mApis = new ArrayList<String>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		/**
		 * Takes a string where the public Builder takes an Api object; scopes share this list,
		 * which is only logged.
		 */
		public Builder addApi(String api) {
			mApis.add(api);
			return this;
		}

		public Builder addScope(String scope) {
			mApis.add(scope);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder mConfig;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Account mAccount;

	private GoogleApiClient(Builder config) {
		mConfig = config;
	}

	/**
	 * No service is bound: the device's first Google account decides the outcome, so
	 * onConnectionSuspended is never called.
	 */
	public void connect() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAccount != null) {
					return;
				}
				Account[] accounts = AccountManager.get(mConfig.mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
				if (accounts.length > 0) {
					mAccount = accounts[0];
					Log.i(TAG, "connected as " + mAccount.name + " for " + mConfig.mApis);
					for (ConnectionCallbacks callbacks : mConfig.mCallbacks) {
						callbacks.onConnected(null);
					}
				}
				else {
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							AccountManager.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT_TYPE },
									null, null, null, null));
					for (OnConnectionFailedListener listener : mConfig.mFailedListeners) {
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	public boolean isConnected() {
		return mAccount != null;
	}

	public void disconnect() {
		mAccount = null;
	}
}
