/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

public class WeldaBexCallParams {
	private boolean videoEnabled;

	WeldaBexCallParams(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	WeldaBexCallParams copy() {
		return new WeldaBexCallParams(videoEnabled);
	}
}
