package org.welnofen.lib.propeller;

import java.util.EnumSet;
import java.util.Set;

/**
 * A set of enabled debug modes.
 *
 */
final class PropellerSDKDebug {

	/**
	 * Debug modes: DEFAULT (request logging, development launch flag, failure dialogs), MEMORY
	 * (memory dumps around the hub), NOTIFICATIONS (log notifications received in the foreground),
	 * WEBVIEW_CONTENT (load the hub through the HTTP client) and WEBVIEW_JAVASCRIPT (log the hub console).
	 */
	static enum Mode {
		DEFAULT,
		MEMORY,
		NOTIFICATIONS,
		WEBVIEW_CONTENT,
		WEBVIEW_JAVASCRIPT
	}

	/**
	 * Duplicate modes passed to the constructor collapse into one.
	 */
	private Set<Mode> mEnabledModes = EnumSet.noneOf(Mode.class);

	PropellerSDKDebug(Mode... enabledModes) {
		for (Mode mode : enabledModes) {
			mEnabledModes.add(mode);
		}
	}

	boolean isEnabled(Mode mode) {
		return mEnabledModes.contains(mode);
	}
}
