/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

/** The account a core registered on the loopback network. */
public class WeldaBexProxyConfig {
	boolean registered = true;

	public boolean isRegistered() {
		return registered;
	}
}
