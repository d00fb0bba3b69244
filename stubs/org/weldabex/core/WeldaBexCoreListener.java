/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

/** What a core reports to its owner. */
public interface WeldaBexCoreListener {
	void globalState(WeldaBexCore lc, GlobalState state, String message);
	void registrationState(WeldaBexCore lc, RegistrationState state, String message);
	void displayStatus(WeldaBexCore lc, String message);
	void callState(WeldaBexCore lc, WeldaBexCall call, WeldaBexCallState state, String message);
	void callEncryptionChanged(WeldaBexCore lc, WeldaBexCall call, boolean encrypted, String authenticationToken);
	void messageReceived(WeldaBexCore lc, WeldaBexAddress from, WeldaBexChatMessage message);
}
