/*
 * Re-sends the current call's own parameters through the core that WeldaBexManager holds; nothing
 * is sent when there is no current call.
 */
package org.weldabex;

import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCore;

public class CallManager {
	private static final CallManager instance = new CallManager();

	public static CallManager getInstance() {
		return instance;
	}

	/** Sends the current call's parameters again, so that a newly chosen video device is used. */
	public void updateCall() {
		// getLc() reads the manager's instance directly, so this throws if the manager is not
		// started or was destroyed.
		WeldaBexCore lc = WeldaBexManager.getLc();
		WeldaBexCall call = lc.getCurrentCall();
		if (call != null) {
			lc.updateCall(call, call.getCurrentParamsCopy());
		}
	}
}
