package org.welnofen.lib.propeller;

/**
 * Keys of the stored user details (see {@link PropellerSDKStorage#loadUserDetails(android.content.Context)}),
 * as the login result fills them and as the online SDK sets them (setuserdetail action).
 *
 */
enum PropellerSDKUserDetail {

	/**
	 * These strings are the Bundle keys of the stored details, so renaming one leaves values
	 * stored under the old key unread.
	 */
	ID("userId"),
	TOKEN("userToken"),
	TYPE("userType"),
	ANALYTICS_ID("analyticsId"),
	START_DATE("startDate"),
	AGE("age"),
	COUNTRY("country"),
	TESTING_GROUP("testingGroup"),
	ANALYTICS_DIVISOR("analyticsDivisor");

	private String mValue;

	private PropellerSDKUserDetail(String value) {
		mValue = value;
	}

	public String value() {
		return mValue;
	}
}
