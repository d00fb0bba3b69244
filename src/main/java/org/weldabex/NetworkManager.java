/*
 * Holds a single static connectivity flag that is set from outside this class.
 */
package org.weldabex;

public class NetworkManager {
	/** Whether Android has a connected network; fBecomeActive keeps it up to date. */
	public static boolean isConnected;
}
