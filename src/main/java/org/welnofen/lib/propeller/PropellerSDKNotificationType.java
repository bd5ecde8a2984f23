package org.welnofen.lib.propeller;

/**
 * Notification types, each a bit of the enabled notifications mask
 */
public enum PropellerSDKNotificationType {

	PUSH(1),
	LOCAL(2),
	/**
	 * ALL is PUSH | LOCAL. PUSH and LOCAL must stay distinct single bits.
	 */
	ALL(3);

	private int mValue;

	private PropellerSDKNotificationType(int value) {
		mValue = value;
	}

	/**
	 * Returns the bits of this type in the enabled notifications mask
	 */
	public int value() {
		return mValue;
	}
}
