package org.welnofen.lib.propeller;

import android.content.Context;

/**
 * Keeps the enabled notification types in storage and tells the listener about changes
 */
final class PropellerSDKNotificationManager {

	/**
	 * ALL is left out so that the listener hears about each single type only.
	 */
	private static final PropellerSDKNotificationType[] SINGLE_TYPES = {
			PropellerSDKNotificationType.PUSH,
			PropellerSDKNotificationType.LOCAL};

	private PropellerSDKNotificationListener mListener;

	PropellerSDKNotificationManager(PropellerSDKNotificationListener listener) {
		mListener = listener;
	}

	/**
	 * Enables or disables a notification type (ALL stands for PUSH and LOCAL)
	 *
	 * @param context
	 *            Application related information
	 * @param enabled
	 *            The new state
	 * @param notifyListener
	 *            Whether to tell the listener about each type whose state changes
	 * @param notificationType
	 *            The notification type
	 * @return true if the new state is stored
	 */
	boolean setEnabled(Context context, boolean enabled, boolean notifyListener,
			PropellerSDKNotificationType notificationType) {
		int oldMask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
		// For example, mask 1 with LOCAL (2) enabled gives 3. Mask 3 with ALL (3) disabled gives
		// 0.
		int newMask = enabled ? (oldMask | notificationType.value()) : (oldMask & ~notificationType.value());

		// The mask is stored before the listener is told. If storing fails, the listener is not
		// called and false is returned.
		boolean result = PropellerSDKStorage.storeEnabledNotificationsMask(context, newMask);
		if (!result) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
					"Problem storing the enabled notifications " + newMask);
			return result;
		}

		if (notifyListener && mListener != null) {
			for (PropellerSDKNotificationType type : SINGLE_TYPES) {
				int bit = type.value();
				// This skips types outside the requested type and types whose bit did not change.
				// For example, enabling ALL with mask 1 reports only LOCAL.
				if ((notificationType.value() & bit) == 0 || (oldMask & bit) == (newMask & bit)) {
					continue;
				}

				if (enabled) {
					mListener.sdkOnNotificationEnabled(context, type);
				}
				else {
					mListener.sdkOnNotificationDisabled(context, type);
				}
			}
		}

		return result;
	}

	/**
	 * Returns true if the notification type is enabled (for ALL, both PUSH and LOCAL)
	 */
	static boolean isEnabled(Context context, PropellerSDKNotificationType notificationType) {
		int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
		// Every bit of the type must be set, so ALL with mask 1 is false.
		return (mask & notificationType.value()) == notificationType.value();
	}
}
