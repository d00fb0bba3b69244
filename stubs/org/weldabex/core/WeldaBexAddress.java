/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

public class WeldaBexAddress {
	private final String userName;
	private final String displayName;

	WeldaBexAddress(String userName, String displayName) {
		this.userName = userName;
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
