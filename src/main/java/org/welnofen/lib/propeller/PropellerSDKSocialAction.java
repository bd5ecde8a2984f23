package org.welnofen.lib.propeller;

/**
 * Social actions a game can support, named as in the social capabilities ("cap") of the SDK auxiliary data.
 *
 */
enum PropellerSDKSocialAction {

	/**
	 * Each value must match a capability name stored for the providers.
	 */
	LOGIN("login"),
	INVITE("invite"),
	SHARE("share");

	private String mValue;

	private PropellerSDKSocialAction(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
