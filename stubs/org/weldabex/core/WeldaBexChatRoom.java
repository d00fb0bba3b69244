/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

/** Messages to one peer: delivered to the peer core's listener, or NotDelivered when it can't be reached. */
public class WeldaBexChatRoom {
	private final WeldaBexCore core;
	private final WeldaBexAddress peer;

	WeldaBexChatRoom(WeldaBexCore core, WeldaBexAddress peer) {
		this.core = core;
		this.peer = peer;
	}

	public WeldaBexChatMessage createWeldaBexChatMessage(String text) {
		return new WeldaBexChatMessage(text, peer);
	}

	public void sendMessage(String text) {
		sendMessage(createWeldaBexChatMessage(text), null);
	}

	public void sendMessage(WeldaBexChatMessage msg, WeldaBexChatMessage.StateListener listener) {
		notify(listener, msg, WeldaBexChatMessageState.InProgress);
		WeldaBexCore to = core.reach(peer.getUserName());
		if (to == null) {
			notify(listener, msg, WeldaBexChatMessageState.NotDelivered);
			return;
		}
		to.listener.messageReceived(to, core.identity, new WeldaBexChatMessage(msg.getText(), core.identity));
		notify(listener, msg, WeldaBexChatMessageState.Delivered);
	}

	private static void notify(WeldaBexChatMessage.StateListener listener, WeldaBexChatMessage msg, WeldaBexChatMessageState state) {
		if (listener != null) {
			listener.onWeldaBexChatMessageStateChanged(msg, state);
		}
	}
}
