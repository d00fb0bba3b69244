/*
 * Filters the core's calls down to those whose state is in a given set.
 */
package org.weldabex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCallState;
import org.weldabex.core.WeldaBexCore;

public final class WeldaBexUtils {
	/**
	 * Returns a new list in the core's call order, empty when nothing matches; an empty states
	 * collection always gives an empty list.
	 */
	public static List<WeldaBexCall> getCallsInState(WeldaBexCore lc, Collection<WeldaBexCallState> states) {
		List<WeldaBexCall> found = new ArrayList<WeldaBexCall>();
		for (WeldaBexCall call : lc.getCalls()) {
			if (states.contains(call.getState())) {
				found.add(call);
			}
		}
		return found;
	}
}
