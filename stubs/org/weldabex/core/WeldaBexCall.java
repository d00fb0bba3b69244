/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

import android.os.SystemClock;

/** One side of a call; the other side is the peer call in the remote core. */
public class WeldaBexCall {
	final WeldaBexCore core;
	private final WeldaBexAddress remoteAddress;
	WeldaBexCallParams params;
	WeldaBexCallParams remoteParams;
	WeldaBexCall peer;
	WeldaBexCallState state;
	boolean updatePending;
	boolean updateDeferred;
	private long connectedAt = -1;

	WeldaBexCall(WeldaBexCore core, WeldaBexAddress remoteAddress, WeldaBexCallParams params, WeldaBexCallParams remoteParams) {
		this.core = core;
		this.remoteAddress = remoteAddress;
		this.params = params;
		this.remoteParams = remoteParams;
	}

	public WeldaBexAddress getRemoteAddress() {
		return remoteAddress;
	}

	public WeldaBexCallParams getRemoteParams() {
		return remoteParams.copy();
	}

	public WeldaBexCallParams getCurrentParamsCopy() {
		return params.copy();
	}

	public WeldaBexCallState getState() {
		return state;
	}

	/** Seconds since the call was connected. */
	public int getDuration() {
		return connectedAt < 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - connectedAt) / 1000);
	}

	/** The loopback loses nothing: the best rating while media flows, 0 otherwise. */
	public float getCurrentQuality() {
		return state == WeldaBexCallState.StreamsRunning ? 5 : 0;
	}

	public boolean cameraEnabled() {
		return params.getVideoEnabled() && core.isVideoCaptureEnabled();
	}

	void setState(WeldaBexCallState newState, String message) {
		state = newState;
		if (newState == WeldaBexCallState.Connected) {
			connectedAt = SystemClock.elapsedRealtime();
		}
		core.listener.callState(core, this, newState, message);
		if (newState == WeldaBexCallState.StreamsRunning) {
			core.listener.callEncryptionChanged(core, this, false, null);
		}
	}

	void end(WeldaBexCallState endState, String message) {
		core.calls.remove(this);
		setState(endState, message);
	}
}
