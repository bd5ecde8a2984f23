/*
 * Stand-in for Google Play Games services' entry point (play-services-games, served only from Google's Maven
 * repository): the API and scope a GoogleApiClient asks for, and the achievements of the signed-in player.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class Games {
	/**
	 * Strings here; Play services' API is an Api object, SCOPE_GAMES a Scope.
	 */
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static final class Achievements {
		private static final Map<GoogleApiClient, ArrayList<String>> sUnlocked = new WeakHashMap<GoogleApiClient, ArrayList<String>>();

		/** The Play Games achievements screen; it lists the achievements unlocked through the client. */
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
					.putStringArrayListExtra("unlocked", new ArrayList<String>(unlocked(client)));
		}

		public static void unlock(GoogleApiClient client, String id) {
			unlocked(client).add(id);
			Log.i("Games", "achievement unlocked: " + id);
		}

		private static ArrayList<String> unlocked(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			ArrayList<String> ids = sUnlocked.get(client);
			if (ids == null) {
				ids = new ArrayList<String>();
				sUnlocked.put(client, ids);
			}
			return ids;
		}
	}
}
