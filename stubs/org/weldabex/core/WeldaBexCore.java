/* Stand-in for the native VoIP engine (SIP signalling, RTP media, video), which cannot be had here. */
package org.weldabex.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One engine. All cores of the JVM share one loopback network on which a registered core is
 * reached by its user name. Calls and messages run through the listeners of both cores.
 * Media is not rendered: video device, windows and rotation are only kept; the mic is muted and
 * DTMF feedback played through Android's audio services.
 */
public class WeldaBexCore {
	private static final Map<String, WeldaBexCore> network = new ConcurrentHashMap<String, WeldaBexCore>();

	final WeldaBexCoreListener listener;
	final List<WeldaBexCall> calls = new ArrayList<WeldaBexCall>();
	WeldaBexAddress identity;
	private final Context context;
	private WeldaBexProxyConfig proxyConfig;
	private boolean networkReachable = true;
	private boolean videoCapture;
	private boolean videoDisplay;
	private int videoDevice;
	private int deviceRotation;
	private Object previewWindow;
	private Object videoWindow;
	private OnlineStatus presence = OnlineStatus.Offline;
	private ToneGenerator toneGenerator;

	public WeldaBexCore(WeldaBexCoreListener listener, Context context) {
		this.listener = listener;
		this.context = context.getApplicationContext();
		listener.globalState(this, GlobalState.GlobalOn, "Ready");
	}

	/** Registers the account on the loopback network. Any password is taken; an empty user name is refused. */
	public void register(String userName, String password, String domain, String transport) {
		if (userName == null || userName.isEmpty()) {
			listener.registrationState(this, RegistrationState.RegistrationFailed, "No user name");
			return;
		}
		identity = new WeldaBexAddress(userName, userName);
		proxyConfig = new WeldaBexProxyConfig();
		network.put(userName, this);
		String status = "Registered " + userName + "@" + domain + " over " + transport;
		listener.displayStatus(this, status);
		listener.registrationState(this, RegistrationState.RegistrationSuccess, status);
	}

	public void destroy() {
		terminateAllCalls();
		if (identity != null && network.remove(identity.getUserName(), this)) {
			proxyConfig.registered = false;
			listener.registrationState(this, RegistrationState.RegistrationCleared, "Unregistered");
		}
		listener.globalState(this, GlobalState.GlobalOff, "Off");
	}

	public WeldaBexProxyConfig getDefaultProxyConfig() {
		return proxyConfig;
	}

	/** The registered core of that user, while both it and this core are reachable. */
	WeldaBexCore reach(String userName) {
		WeldaBexCore peer = networkReachable && identity != null ? network.get(userName) : null;
		return peer != null && peer.networkReachable ? peer : null;
	}

	public void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
	}

	public boolean isNetworkReachable() {
		return networkReachable;
	}

	public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
		presence = status;
	}

	public WeldaBexChatRoom createChatRoom(String to) {
		return new WeldaBexChatRoom(this, new WeldaBexAddress(to, null));
	}

	/** The address of a user name, or null when it is not one. */
	public WeldaBexAddress interpretUrl(String userName, String displayName) {
		return userName.matches("[\\w.-]+") ? new WeldaBexAddress(userName, displayName) : null;
	}

	/** Audio-only parameters, or null while no account is registered. */
	public WeldaBexCallParams createDefaultCallParameters() {
		return proxyConfig != null && proxyConfig.isRegistered() ? new WeldaBexCallParams(false) : null;
	}

	public WeldaBexCall invite(WeldaBexAddress to, WeldaBexCallParams params) {
		WeldaBexCall call = new WeldaBexCall(this, to, params.copy(), new WeldaBexCallParams(false));
		calls.add(call);
		call.setState(WeldaBexCallState.OutgoingInit, "Starting outgoing call");
		WeldaBexCore callee = reach(to.getUserName());
		if (callee == null) {
			call.end(WeldaBexCallState.Error, "Not Online");
		} else if (!callee.calls.isEmpty()) {
			call.end(WeldaBexCallState.Error, "User is busy.");
		} else {
			WeldaBexCall incoming = new WeldaBexCall(callee, identity, new WeldaBexCallParams(false), params.copy());
			call.peer = incoming;
			incoming.peer = call;
			callee.calls.add(incoming);
			incoming.setState(WeldaBexCallState.IncomingReceived, "Incoming call");
			if (incoming.state == WeldaBexCallState.IncomingReceived) {
				call.setState(WeldaBexCallState.OutgoingRinging, "Remote ringing");
			}
		}
		return call;
	}

	/** Answers an incoming call; offered video is taken when video is enabled here. */
	public void acceptCall(WeldaBexCall call) throws WeldaBexCoreException {
		if (call.state != WeldaBexCallState.IncomingReceived) {
			throw new WeldaBexCoreException("No incoming call to accept");
		}
		boolean video = call.remoteParams.getVideoEnabled() && isVideoEnabled();
		call.params.setVideoEnabled(video);
		call.peer.params.setVideoEnabled(video);
		call.peer.remoteParams = call.params.copy();
		call.setState(WeldaBexCallState.Connected, "Connected");
		call.peer.setState(WeldaBexCallState.Connected, "Connected");
		call.setState(WeldaBexCallState.StreamsRunning, "Streams running");
		call.peer.setState(WeldaBexCallState.StreamsRunning, "Streams running");
	}

	/** Offers new parameters to the remote, which answers at once unless its listener defers. */
	public void updateCall(WeldaBexCall call, WeldaBexCallParams params) {
		if (call.peer == null) {
			return;
		}
		call.params = params.copy();
		call.setState(WeldaBexCallState.CallUpdating, "Updating call");
		WeldaBexCall remote = call.peer;
		remote.remoteParams = params.copy();
		remote.updatePending = true;
		remote.updateDeferred = false;
		remote.setState(WeldaBexCallState.CallUpdatedByRemote, "Call updated by remote");
		if (remote.updatePending && !remote.updateDeferred) {
			remote.core.answerUpdate(remote, remote.remoteParams.getVideoEnabled() && remote.core.isVideoEnabled());
		}
	}

	public void deferCallUpdate(WeldaBexCall call) throws WeldaBexCoreException {
		if (!call.updatePending) {
			throw new WeldaBexCoreException("No call update to defer");
		}
		call.updateDeferred = true;
	}

	public void acceptCallUpdate(WeldaBexCall call, WeldaBexCallParams params) throws WeldaBexCoreException {
		if (!call.updatePending) {
			throw new WeldaBexCoreException("No call update to accept");
		}
		answerUpdate(call, params.getVideoEnabled());
	}

	private void answerUpdate(WeldaBexCall call, boolean acceptVideo) {
		boolean video = acceptVideo && call.remoteParams.getVideoEnabled();
		call.updatePending = false;
		call.params.setVideoEnabled(video);
		call.peer.params.setVideoEnabled(video);
		call.setState(WeldaBexCallState.StreamsRunning, "Streams running");
		call.peer.setState(WeldaBexCallState.StreamsRunning, "Streams running");
	}

	public void pauseCall(WeldaBexCall call) {
		if (call.state != WeldaBexCallState.StreamsRunning) {
			return;
		}
		call.setState(WeldaBexCallState.Pausing, "Pausing call");
		call.setState(WeldaBexCallState.Paused, "Call paused");
		call.peer.setState(WeldaBexCallState.PausedByRemote, "Call paused by remote");
	}

	public boolean pauseAllCalls() {
		for (WeldaBexCall call : getCalls()) {
			pauseCall(call);
		}
		return true;
	}

	public void resumeCall(WeldaBexCall call) {
		if (call.state != WeldaBexCallState.Paused) {
			return;
		}
		call.setState(WeldaBexCallState.Resuming, "Resuming call");
		call.setState(WeldaBexCallState.StreamsRunning, "Streams running");
		call.peer.setState(WeldaBexCallState.StreamsRunning, "Streams running");
	}

	public void terminateAllCalls() {
		for (WeldaBexCall call : getCalls()) {
			WeldaBexCall remote = call.peer;
			call.peer = null;
			call.end(WeldaBexCallState.CallEnd, "Call terminated");
			if (remote != null) {
				remote.peer = null;
				remote.end(WeldaBexCallState.CallEnd, "Call ended by remote");
			}
		}
	}

	public List<WeldaBexCall> getCalls() {
		return new ArrayList<WeldaBexCall>(calls);
	}

	public int getCallsNb() {
		return calls.size();
	}

	/** The call that is not paused here, or null. */
	public WeldaBexCall getCurrentCall() {
		for (WeldaBexCall call : calls) {
			if (call.state != WeldaBexCallState.Paused && call.state != WeldaBexCallState.Pausing) {
				return call;
			}
		}
		return null;
	}

	public boolean isIncall() {
		return getCurrentCall() != null;
	}

	public boolean isInComingInvitePending() {
		WeldaBexCall call = getCurrentCall();
		return call != null && call.state == WeldaBexCallState.IncomingReceived;
	}

	/**
	 * Always false in this stub, which sets up no conferences, whereas the engine reports whether
	 * this core is in a conference.
	 */
	public boolean isInConference() {
		return false;
	}

	public void enableVideo(boolean capture, boolean display) {
		videoCapture = capture;
		videoDisplay = display;
	}

	public boolean isVideoEnabled() {
		return videoCapture || videoDisplay;
	}

	boolean isVideoCaptureEnabled() {
		return videoCapture;
	}

	public void muteMic(boolean muted) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(muted);
	}

	/** Plays the key's tone here for the given milliseconds, -1 until stopDtmf. */
	public void playDtmf(char dtmf, int duration) {
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		}
		toneGenerator.startTone("0123456789*#ABCD".indexOf(dtmf), duration);
	}

	public void stopDtmf() {
		if (toneGenerator != null) {
			toneGenerator.stopTone();
		}
	}

	public int getVideoDevice() {
		return videoDevice;
	}

	public void setVideoDevice(int id) {
		videoDevice = id;
	}

	public void setDeviceRotation(int rotation) {
		deviceRotation = rotation;
	}

	public void setPreviewWindow(Object w) {
		previewWindow = w;
	}

	public void setVideoWindow(Object w) {
		videoWindow = w;
	}
}
