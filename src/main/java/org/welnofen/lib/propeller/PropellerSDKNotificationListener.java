package org.welnofen.lib.propeller;

import android.content.Context;

/**
 * Propeller SDK notification listener
 *
 * Told when a notification type is enabled or disabled
 */
public interface PropellerSDKNotificationListener {

	/**
	 * Called when a notification type has been enabled
	 *
	 * @param context
	 *            Application related information
	 * @param notificationType
	 *            The enabled notification type (PUSH or LOCAL)
	 */
	void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType notificationType);

	/**
	 * Called when a notification type has been disabled
	 *
	 * @param context
	 *            Application related information
	 * @param notificationType
	 *            The disabled notification type (PUSH or LOCAL)
	 */
	void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType notificationType);
}
