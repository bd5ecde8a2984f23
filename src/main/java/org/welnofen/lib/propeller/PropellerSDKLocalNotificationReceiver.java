package org.welnofen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the fired tournament alarms and posts their notification,
 * which opens the application
 *
 * An application may declare a subclass in its manifest instead
 */
public class PropellerSDKLocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is null when the package has no launcher activity. That is only logged, and the
		// null intent is still handed on.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "No launch intent for " + context.getPackageName());
		}
		PropellerSDK.handleLocalNotification(context, intent, launchIntent);
	}
}
