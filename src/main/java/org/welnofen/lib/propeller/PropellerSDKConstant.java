package org.welnofen.lib.propeller;

/**
 * Build constants of the SDK.
 *
 */
final class PropellerSDKConstant {

	/**
	 * Debug modes enabled in this build: none
	 */
	static final PropellerSDKDebug DEBUG = new PropellerSDKDebug();

	private PropellerSDKConstant() {
	}
}
