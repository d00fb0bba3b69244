/*
 * Callback that receives every call state change the manager gets, together with the engine's
 * message.
 */
package org.weldabex;

import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCallState;

public interface WeldaBexOnCallStateChangedListener {
	void onCallStateChanged(WeldaBexCall call, WeldaBexCallState state, String message);
}
