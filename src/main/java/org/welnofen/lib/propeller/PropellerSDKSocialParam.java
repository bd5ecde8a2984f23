package org.welnofen.lib.propeller;

/**
 * Social data keys: the social login data the game hands back (provider, id, token, email) and the social post
 * details the online SDK sends with an invite or share.
 *
 */
enum PropellerSDKSocialParam {

	/**
	 * The values are keys of the data exchanged with the game and the online SDK.
	 */
	PROVIDER("provider"),
	ID("id"),
	TOKEN("token"),
	EMAIL("email"),
	SUBJECT("subject"),
	LONG_MESSAGE("longMessage"),
	SHORT_MESSAGE("shortMessage"),
	LINK_URL("linkUrl");

	private String mValue;

	private PropellerSDKSocialParam(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
