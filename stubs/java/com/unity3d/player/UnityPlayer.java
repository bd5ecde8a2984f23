/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer from Unity's classes.jar, not served by any
 * registry). It is the view the Unity activity shows, knows the current activity, and, having no engine behind it,
 * logs what the Java side tells the game's scripts (tag "Unity") so a run shows it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	private static final String TAG = "Unity";

	public static Activity currentActivity;

	public UnityPlayer(ContextWrapper context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** Delivers a message to a method of a GameObject in the game's scene. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs here; in Unity the named GameObject's method receives the message.
		Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}

	public void pause() {
		Log.i(TAG, "UnityPlayer paused");
	}

	public void resume() {
		Log.i(TAG, "UnityPlayer resumed");
	}

	public void quit() {
		Log.i(TAG, "UnityPlayer quit");
		if (currentActivity == getContext()) {
			currentActivity = null;
		}
	}
}
