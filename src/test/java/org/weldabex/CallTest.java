/*
 * Drives the SDK end to end as the app signed in as alice, against a second core acting as bob.
 * After each step the test checks the recorded delegate events, bob's call states, the audio,
 * tone, camera and sensor shadows, and the database. Most steps call an SDK method and then
 * idle(), so that work posted to the main looper runs before the asserts. Where the looper is
 * deliberately left not idle, the check is that a notice was queued, without running it.
 */
package org.weldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.weldabex.api.WeldaBexVoipIF;
import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCallParams;

/** Start, transport, network, calls, hold, in-call controls, video, GSM and screen. */
public class CallTest extends SdkTestCase {

	/**
	 * Alice calls bob, bob's core accepts its current call, and idle() delivers the connected
	 * state to alice's delegates. Later asserts rely on this being the only call.
	 */
	private void callBob(boolean video) throws Exception {
		WeldaBexVoipIF.fNewOutgoingCall("bob", "Bob", video);
		bob.core.acceptCall(bob.core.getCurrentCall());
		idle();
	}

	@Test
	public void startRegistersTheAccountAndStopDestroysTheEngine() {
		// The started-service check reads the request that fStartWeldaBexService made during
		// setup. The base class already created the service, so registration has run by now.
		assertEquals(WeldaBexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(WeldaBexVoipIF.fHasLoginToServer());
		assertTrue(told("registrationStateUpdate RegistrationSuccess Registered alice@dev01.example over udp"));

		// Stopping alone is not enough here: the service is also destroyed by hand, as Android
		// would do it, and only then are the login and the engine gone.
		sdk.fStopWeldaBexService();
		service.destroy();
		assertFalse(WeldaBexVoipIF.fHasLoginToServer());
		assertNull(WeldaBexManager.getLcIfManagerNotDestroyedOrNull());
		// With alice's engine destroyed, bob's invite ends in an error state on his side.
		bob.call("alice", false);
		assertTrue(bob.states.contains("Error Not Online"));
	}

	@Test
	public void noUserNameFailsRegistrationAndGivesNoCallParameters() {
		// The empty user name takes effect when restart() creates the service again, and
		// registration then fails.
		setPreference("username_preference", "");
		restart();
		assertFalse(WeldaBexVoipIF.fHasLoginToServer());
		assertTrue(told("registrationStateUpdate RegistrationFailed"));

		WeldaBexVoipIF.fNewOutgoingCall("bob", "Bob", false);
		// Bob records no state at all, because no invite is sent when no call parameters can be
		// made.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle()); // tryingNewOutgoingCallButCannotGetCallParameters
		assertTrue(bob.states.isEmpty());
	}

	@Test
	public void transportIsStoredInAnyCaseAndUsedAtRegistration() {
		// The mixed-case value is accepted. The sctp that follows does not replace it, so the next
		// registration runs over tls.
		sdk.fSetTransportMethod("TlS");
		sdk.fSetTransportMethod("sctp");
		restart();
		assertTrue(told("registrationStateUpdate RegistrationSuccess Registered alice@dev01.example over tls"));
	}

	@Test
	public void becomeActiveFollowsConnectivity() {
		assertTrue(WeldaBexVoipIF.fIsNetworkReachable());
		// The shadowed network change is picked up through fBecomeActive. After that, both the SDK
		// flag and the core's own reachability read false.
		setNetworkConnected(false);
		sdk.fBecomeActive();
		assertFalse(WeldaBexVoipIF.fIsNetworkReachable());
		assertFalse(WeldaBexManager.getLc().isNetworkReachable());
	}

	@Test
	public void outgoingCallReachesEveryScreen() throws Exception {
		// The events are matched by prefix, so each check covers the screen name and its leading
		// arguments.
		callBob(true);
		assertTrue(told("displayOutgoingCallForUser bob Bob true"));
		assertTrue(told("displayCalleeRinging bob Bob"));
		assertTrue(told("displayCallConnectedForUser bob Bob"));
		assertTrue(told("displayResume"));
	}

	@Test
	public void outgoingCallErrorsReachTheirScreens() throws Exception {
		// Carol has no core yet, so this call gets the offline-callee screen.
		WeldaBexVoipIF.fNewOutgoingCall("carol", "Carol", false);
		idle();
		assertTrue(told("displayCallRingingWhenCalleeOffline carol Carol"));

		// A registered carol holding a call with bob makes alice's call find bob busy. Carol's
		// core is destroyed afterwards so it takes no part in the rest of the test.
		Phone carol = new Phone(app, "carol");
		carol.call("bob", false);
		WeldaBexVoipIF.fNewOutgoingCall("bob", "Bob", false);
		idle();
		assertTrue(told("displayCalleeBusy bob Bob"));
		carol.core.destroy();

		// An address that cannot be interpreted queues an error notice instead of an invite.
		// idle() runs that notice before the next call is made.
		WeldaBexVoipIF.fNewOutgoingCall("not an address", null, false);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle()); // tryingNewOutgoingCallButWrongDestinationAddress
		idle();
		callBob(false);
		// Bob's state count before the refused call. A call attempt during a call must leave this
		// count unchanged and the core at one call.
		int calls = bob.states.size();
		WeldaBexVoipIF.fNewOutgoingCall("carol", "Carol", false);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle()); // tryingNewOutgoingCallButAlreadyInCall
		assertEquals(calls, bob.states.size());
		assertEquals(1, WeldaBexManager.getLc().getCallsNb());
	}

	@Test
	public void incomingCallRingsShowsTheScreenAndIsAnsweredWithVideo() throws Exception {
		// Gives the default ringtone a one-second length so the shadowed player can reach STARTED.
		// Every player that is created is captured so its state can be read later.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// With a main activity set, an incoming call launches it.
		WeldaBexVoipIF.fSetMainActivity(Activity.class);

		bob.call("alice", true);
		idle();
		assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// Before answering, entering in-call mode shows the incoming-call screen with video
		// requested.
		sdk.fEnterIncallModeIfCallPending();
		assertTrue(told("displayIncomingCallForUser bob bob true"));
		// Accepting ends the ringtone player. Because bob offered video, it also starts the video
		// activity.
		assertTrue(WeldaBexVoipIF.fAcceptCallIfIncomingPending());
		idle();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(bob.states.contains("Connected Connected"));
		assertTrue(told("startVideoActivity"));

		// Entering again once the call is talking shows the talking screen instead.
		sdk.fEnterIncallModeIfCallPending();
		assertTrue(told("displayTalkingCallForUser bob bob true"));
	}

	@Test
	public void noRingingWhenDisabledOrInAGsmCall() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// With ringing disabled, bob's first invite creates no player. That invite is then ended
		// so the GSM case starts clean.
		WeldaBexVoipIF.fDisableRingingInSDK(true);
		bob.core.invite(bob.core.interpretUrl("alice", null), bob.core.createDefaultCallParameters());
		bob.core.terminateAllCalls();
		WeldaBexVoipIF.fDisableRingingInSDK(false);
		// An ongoing GSM call also keeps bob's second call from ringing, so no player is ever
		// created.
		WeldaBexVoipIF.fGSMStateChanged(true);
		bob.call("alice", false);
		assertTrue(players.isEmpty());
	}

	@Test
	public void callWhileACallScreenIsUpIsStoredAsMissed() {
		// With mCallState at 1, bob's call is logged as missed: the delegate is told, and a row is
		// written with direction 'in' and status 1.
		WeldaBexVoipIF.mCallState = 1;
		bob.call("alice", false);
		idle();
		assertTrue(told("getMissedCallNotification bob bob"));
		assertEquals("bob", query("SELECT contact FROM calllogs WHERE direction = 'in' AND status = 1"));
	}

	@Test
	public void hangUpByMeByTheRemoteAndByForceEndsTheCall() throws Exception {
		callBob(false);
		// An active call holds a wake lock. It is still held after the end-of-call events and is
		// released once the app calls fExitCallMode.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Hanging up from alice's side resets the duration and quality to zero, and bob sees the
		// call ended by remote.
		WeldaBexVoipIF.fTerminateCall(true);
		idle();
		assertEquals(0, WeldaBexVoipIF.fGetCurrentCallDuration());
		assertEquals(0f, WeldaBexVoipIF.fGetCurrentCallQuality(), 0);
		assertTrue(told("endupCallProcess"));
		assertTrue(told("exitCallMode"));
		assertTrue(bob.states.contains("CallEnd Call ended by remote"));
		WeldaBexVoipIF.fExitCallMode();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		callBob(false);
		// Clearing the events makes sure endupCallProcess comes from bob hanging up, not from the
		// previous call.
		events.clear();
		bob.core.terminateAllCalls();
		idle();
		assertTrue(told("endupCallProcess"));

		callBob(false);
		// A text of T from bob ends alice's call, as both alice's in-call flag and bob's states
		// show.
		bob.send("alice", "T");
		assertFalse(WeldaBexVoipIF.fIsIncall());
		assertTrue(bob.states.contains("CallEnd Call ended by remote"));
	}

	@Test
	public void holdAndResume() throws Exception {
		callBob(false);
		// true pauses and false resumes. Bob sees the pause as paused by remote.
		WeldaBexVoipIF.fPauseResumeCall(true);
		idle();
		assertTrue(told("displayPausedByMe"));
		assertTrue(bob.states.contains("PausedByRemote Call paused by remote"));
		// Cleared because callBob already produced a displayResume.
		events.clear();
		WeldaBexVoipIF.fPauseResumeCall(false);
		idle();
		assertTrue(told("displayResume"));

		// A pause from bob's side shows the paused-by-callee screen.
		bob.core.pauseCall(bob.core.getCurrentCall());
		idle();
		assertTrue(told("displayPausedByCallee bob Bob"));
	}

	@Test
	public void inCallControls() throws Exception {
		callBob(false);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Mute and audio routing are read back from the shadowed AudioManager.
		WeldaBexVoipIF.fMuteMic(true);
		assertTrue(audio.isMicrophoneMute());
		WeldaBexVoipIF.fRouteAudioToSpeaker();
		assertTrue(audio.isSpeakerphoneOn());
		WeldaBexVoipIF.fRouteAudioToReceiver();
		assertFalse(audio.isSpeakerphoneOn());

		// The digit maps to the matching DTMF tone constant. With the system dial-tone setting at
		// 0, the next digit plays nothing, so the count stays at 1.
		sdk.fPlayDTMF('5');
		WeldaBexVoipIF.fStopDTMF();
		assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
		Settings.System.putInt(app.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0);
		sdk.fPlayDTMF('6');
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		assertTrue(WeldaBexVoipIF.fIsIncall());
		assertEquals("bob", WeldaBexVoipIF.fGetCurrentCall().getRemoteAddress().getUserName());
		// Advancing the main looper's clock by three seconds makes the duration 3, and the
		// reported quality is 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(3, WeldaBexVoipIF.fGetCurrentCallDuration());
		assertEquals(5f, WeldaBexVoipIF.fGetCurrentCallQuality(), 0);
	}

	@Test
	public void videoRequestIsDeferredAcceptedSwitchedStoppedAndRejected() throws Exception {
		callBob(false);
		// Bob updates his current call with video on. Alice defers the answer, so bob's last state
		// is not StreamsRunning until she replies.
		WeldaBexCall bobsCall = bob.core.getCurrentCall();
		WeldaBexCallParams video = bobsCall.getCurrentParamsCopy();
		video.setVideoEnabled(true);
		bob.core.enableVideo(true, true);
		bob.core.updateCall(bobsCall, video);
		idle();
		assertTrue(told("displayVideoRequest bob Bob true"));
		assertFalse(bob.states.get(bob.states.size() - 1).startsWith("StreamsRunning")); // deferred

		// Accepting answers the deferred update, starts the video activity and turns capture on.
		WeldaBexVoipIF.fAcceptVideoCallRequest(true);
		idle();
		assertTrue(told("startVideoActivity"));
		assertTrue(WeldaBexVoipIF.fIsVideoHasBeenEnabled());
		assertTrue(WeldaBexVoipIF.fIsCurrentCallVideoCaptureEnable());

		// Two shadow cameras: id 0 faces back and id 1 faces front.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		// The reset selects the front camera, id 1. Switching then moves to id 0 and updates the
		// call, which bob sees as updated by remote.
		WeldaBexVoipIF.fResetBandwidthAndCameraAfterVideoCall();
		assertEquals(1, WeldaBexManager.getLc().getVideoDevice()); // the front camera
		bob.states.clear();
		WeldaBexVoipIF.fVideoCall_SwitchCaptureCamera();
		assertEquals(0, WeldaBexManager.getLc().getVideoDevice());
		assertTrue(bob.states.contains("CallUpdatedByRemote Call updated by remote"));

		// Stopping video finishes the video activity.
		WeldaBexVoipIF.fStopVideoCall();
		idle();
		assertTrue(told("finishVideoActivity"));

		events.clear();
		// A second video update from bob is rejected: bob receives a text starting with W, the
		// video activity is finished, and the call's params have video off.
		bob.core.updateCall(bobsCall, video);
		assertTrue(WeldaBexVoipIF.fRejectTheVideoCallInvite("bob"));
		idle();
		assertTrue(bob.texts.get(0).startsWith("W"));
		assertTrue(told("finishVideoActivity"));
		assertFalse(bobsCall.getCurrentParamsCopy().getVideoEnabled());
	}

	@Test
	public void gsmCallPausesCallsAndTheScreenRules() throws Exception {
		callBob(false);
		// A GSM call pauses alice's call, and bob sees it as paused by remote.
		WeldaBexVoipIF.fGSMStateChanged(true);
		assertTrue(bob.states.contains("PausedByRemote Call paused by remote"));

		// fReadyForGoInCall is false while mCallState is 1 and while the phone is off hook. It
		// turns true once the phone is idle and call mode has been exited, and false again after
		// the service is destroyed.
		WeldaBexVoipIF.mCallState = 1;
		assertFalse(sdk.fReadyForGoInCall());
		WeldaBexVoipIF.mCallState = 0;
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(sdk.fReadyForGoInCall());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		WeldaBexVoipIF.fExitCallMode();
		assertTrue(sdk.fReadyForGoInCall());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		service.destroy();
		assertFalse(sdk.fReadyForGoInCall());

		// A proximity sensor is added to the activity's SensorManager, so starting registers one
		// listener and stopping removes it.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		WeldaBexVoipIF.fStartProximitySensorForActivity(activity);
		assertEquals(1, shadowOf(sm).getListeners().size());
		WeldaBexVoipIF.fStopProximitySensorForActivity(activity);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}
}
