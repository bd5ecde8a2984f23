/*
 * Forwards the activity's creation, resume, pause and activity results to the static PropellerSDK
 * hooks, each only after the superclass has handled the event, so the SDK sees an activity whose
 * own lifecycle step has already run.
 */
package galnofen.unity.androidbridge;

import android.content.Intent;
import android.os.Bundle;

import com.lorrario.google.hkOrchard.UnityPlayerActivity;

import org.welnofen.lib.propeller.PropellerSDK;

/**
 * The game's main activity base: hands the activity's lifecycle to the bundled plugins.
 */
public class MyPluginsMainApplicationActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PropellerSDK.onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PropellerSDK.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PropellerSDK.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code is forwarded, not only the SDK's own.
		PropellerSDK.onActivityResult(this, requestCode, resultCode, data);
	}
}
