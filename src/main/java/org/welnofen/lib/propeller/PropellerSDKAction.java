package org.welnofen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * Propeller SDK actions: the launch actions sent to the online SDK and the protocol actions it sends back
 * through the host JavaScript interface. The ordinal travels in the launch Intent, keep the order stable.
 *
 */
enum PropellerSDKAction {

	LAUNCH("launch"),
	RESULT("result"),
	RELOAD("reload"),
	LOGOUT("logout"),
	DISMISS("dismiss"),
	RESPOND("respond"),
	FAILED("failed"),
	SET_USER_DETAIL("setuserdetail"),
	PLAY_SOUND("playsound"),
	LOADED("loaded"),
	LOAD_UPDATE("loadupdate"),
	READY("ready"),
	WHITELIST("whitelist"),
	WEBSITE("website"),
	EMAIL("email"),
	LOG("log"),
	CREDENTIALS("credentials"),
	SOCIAL_LOGIN("sociallogin"),
	SOCIAL_INVITE("socialinvite"),
	SOCIAL_SHARE("socialshare"),
	/**
	 * Both spellings are separate constants, so both names are accepted from the page.
	 */
	INTERRUPTABLE("interruptable"),
	INTERRUPTIBLE("interruptible"),
	MEMORY_DUMP("memorydump"),
	CHALLENGE_COUNT("challengecount"),
	RESULT_POST("resultpost"),
	SPLASH("splash");

	/**
	 * Filled once by the static block below, after all constants exist, and only read afterwards.
	 */
	private static Map<String, PropellerSDKAction> sValueEnumMap = new HashMap<String, PropellerSDKAction>();

	private String mValue;

	static {
		for (PropellerSDKAction action : PropellerSDKAction.values()) {
			// Protocol names must be unique. With a duplicate, the later constant would replace
			// the earlier one.
			sValueEnumMap.put(action.value(), action);
		}
	}

	private PropellerSDKAction(String value) {
		mValue = value;
	}

	/**
	 * @return the protocol name of the action
	 */
	public String value() {
		return mValue;
	}

	/**
	 * @param value
	 *            the protocol name of an action
	 * @return the action, or null if the name is unknown
	 */
	public static PropellerSDKAction findByValue(String value) {
		// Returns null for a null name as well as for an unknown one.
		return sValueEnumMap.get(value);
	}
}
