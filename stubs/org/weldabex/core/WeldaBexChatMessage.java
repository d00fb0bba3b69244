/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

public class WeldaBexChatMessage {
	public interface StateListener {
		void onWeldaBexChatMessageStateChanged(WeldaBexChatMessage msg, WeldaBexChatMessageState state);
	}

	private final String text;
	private final WeldaBexAddress peerAddress;

	WeldaBexChatMessage(String text, WeldaBexAddress peerAddress) {
		this.text = text;
		this.peerAddress = peerAddress;
	}

	public String getText() {
		return text;
	}

	public WeldaBexAddress getPeerAddress() {
		return peerAddress;
	}
}
