package org.welnofen.lib.propeller;

import android.os.Bundle;

/**
 * Receives the virtual goods server responses of WelnofenTransactionAPI
 */
public interface WelnofenTransactionAPIListener {

	/**
	 * Called with each virtual goods server response
	 *
	 * @param netSuccess
	 *            false if the server could not be reached or answered no JSON
	 * @param netResult
	 *            "success" (boolean), "type" (VGServerResponse ordinal) and "result"
	 *            (boolean, or the virtual goods JSON array string for VGSR_QUERYRESULT)
	 */
	void welnofenTransactionAPICallback(boolean netSuccess, Bundle netResult);
}
