/*
 * One static instance exists between createAndStart and destroy, and static accessors hand it and
 * its core to the rest of the SDK. The core is built with this manager as its listener, so core
 * callbacks arrive in the overridden methods below. Most are forwarded unchanged; call states
 * first drive the ringer. Proximity listeners live in a static map keyed by activity and do not
 * depend on the instance. newOutgoingCall reports refusals to the service listener instead of
 * throwing.
 */
package org.weldabex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weldabex.WeldaBexSimpleListener.WeldaBexOnMessageReceivedListener;
import org.weldabex.WeldaBexSimpleListener.WeldaBexServiceListener;
import org.weldabex.core.GlobalState;
import org.weldabex.core.RegistrationState;
import org.weldabex.core.WeldaBexAddress;
import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCallParams;
import org.weldabex.core.WeldaBexCallState;
import org.weldabex.core.WeldaBexChatMessage;
import org.weldabex.core.WeldaBexCore;
import org.weldabex.core.WeldaBexCoreException;
import org.weldabex.core.WeldaBexCoreListener;
import org.weldabex.video.CameraConfiguration;

/**
 * Owns the engine core: starts it with the account from the settings, forwards its events to the
 * service and the added listeners, rings on incoming calls, places and answers calls.
 */
public final class WeldaBexManager implements WeldaBexCoreListener {
	public interface NewOutgoingCallUiListener {
		void onAlreadyInCall();
		void onCannotGetCallParameters();
		void onWrongDestinationAddress();
	}

	private static WeldaBexManager instance;
	/**
	 * Static, so the setting outlives destroy and applies to the next manager that is started.
	 */
	private static boolean sRingingDisabled;
	/**
	 * One sensor listener per activity, so the stop method can find and unregister the listener
	 * that the start method registered.
	 */
	private static final Map<Activity, SensorEventListener> sProximityListeners = new HashMap<Activity, SensorEventListener>();

	private final WeldaBexServiceListener mServiceListener;
	/**
	 * Notified in insertion order after the service listener; a listener added twice is called
	 * twice.
	 */
	private final List<WeldaBexOnCallStateChangedListener> mListeners = new ArrayList<WeldaBexOnCallStateChangedListener>();
	private final SharedPreferences mPref;
	private final AudioManager mAudioManager;
	private WeldaBexCore mLc;
	/**
	 * While false, startRinging plays nothing; it is set only through setGsmIdle.
	 */
	private boolean mGsmIdle = true;
	/**
	 * Non-null from startRinging until stopRinging; startRinging checks it so that only one ringer
	 * exists at a time.
	 */
	private MediaPlayer mRingerPlayer;
	/**
	 * The incoming call that started the ringer; only a later state of this same call stops it.
	 */
	private WeldaBexCall mRingingCall;

	private WeldaBexManager(Context c, WeldaBexServiceListener listener) {
		mServiceListener = listener;
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
		mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized WeldaBexManager createAndStart(Context c, WeldaBexServiceListener listener) {
		// A second start without destroy is refused, so at most one core exists per process.
		if (instance != null) {
			throw new RuntimeException("WeldaBexManager is already started");
		}
		// the instance is set before the core registers, since the service reads getLc() then
		instance = new WeldaBexManager(c, listener);
		// The manager is the core's listener, so every core event comes back through the
		// overridden methods of this class.
		instance.mLc = new WeldaBexCore(instance, c);
		// The transport preference is cut down to its middle word: the default
		// "pref_transport_udp_key" becomes "udp", and "pref_transport_tcp_key" would become "tcp".
		String transport = instance.mPref.getString("pref_transport_key", "pref_transport_udp_key");
		// Missing username, password or domain preferences are passed on as empty strings.
		instance.mLc.register(instance.mPref.getString("username_preference", ""),
				instance.mPref.getString("password_preference", ""),
				instance.mPref.getString("domain_preference", ""),
				transport.replace("pref_transport_", "").replace("_key", ""));
		return instance;
	}

	/**
	 * Does nothing when no manager exists, so a repeated call is a no-op.
	 */
	public static synchronized void destroy() {
		if (instance == null) {
			return;
		}
		// The ringer is released before the core goes. The instance is then cleared, so
		// getLcIfManagerNotDestroyedOrNull returns null and createAndStart may run again.
		instance.stopRinging();
		instance.mLc.destroy();
		instance = null;
	}

	public static WeldaBexManager getInstance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Dereferences instance directly, so it throws NullPointerException before createAndStart or
	 * after destroy; the next method is the variant that returns null instead.
	 */
	public static WeldaBexCore getLc() {
		return instance.mLc;
	}

	public static WeldaBexCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	/**
	 * A listener added while no manager exists is dropped, and destroy discards the list together
	 * with the instance.
	 */
	public static void addListener(WeldaBexOnCallStateChangedListener listener) {
		if (instance != null) {
			instance.mListeners.add(listener);
		}
	}

	public static void disableRinging(boolean disabled) {
		sRingingDisabled = disabled;
	}

	/**
	 * Throws NullPointerException when no manager exists. Setting it to false blocks new ringing
	 * but leaves a ringer that is already playing.
	 */
	public static void setGsmIdle(boolean idle) {
		instance.mGsmIdle = idle;
	}

	/** Darkens the activity's screen while something is near the proximity sensor. */
	public static synchronized void startProximitySensorForActivity(final Activity activity) {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// A device without a proximity sensor gets no listener. A second start for the same
		// activity is ignored until stop removes the first listener.
		if (sensor == null || sProximityListeners.containsKey(activity)) {
			return;
		}
		SensorEventListener listener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				WindowManager.LayoutParams params = activity.getWindow().getAttributes();
				// A reading below the sensor's maximum range means something is near. With a range
				// of 5 and a reading of 0, brightness drops to 0.01; a reading of 5 restores the
				// system brightness.
				params.screenBrightness = event.values[0] < event.sensor.getMaximumRange()
						? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				activity.getWindow().setAttributes(params);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
		// The map keeps the activity and its listener referenced until
		// stopProximitySensorForActivity is called for that activity.
		sProximityListeners.put(activity, listener);
	}

	public static synchronized void stopProximitySensorForActivity(Activity activity) {
		// The entry is removed first, so a repeated stop finds nothing and does nothing.
		SensorEventListener listener = sProximityListeners.remove(activity);
		if (listener != null) {
			((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
		}
	}

	/**
	 * Answers the core's current call only when an incoming invite is pending and returns whether
	 * it did so; an exception from the core passes to the caller.
	 */
	public boolean acceptCallIfIncomingPending() throws WeldaBexCoreException {
		if (!mLc.isInComingInvitePending()) {
			return false;
		}
		mLc.acceptCall(mLc.getCurrentCall());
		return true;
	}

	/**
	 * Checks run in a fixed order: an address that cannot be interpreted, an existing call, then
	 * missing default parameters. Each failure causes exactly one service callback and places no
	 * call.
	 */
	public void newOutgoingCall(String uid, String displayName, boolean video) {
		WeldaBexAddress address = mLc.interpretUrl(uid, displayName);
		if (address == null) {
			mServiceListener.tryingNewOutgoingCallButWrongDestinationAddress();
			return;
		}
		if (mLc.isIncall()) {
			mServiceListener.tryingNewOutgoingCallButAlreadyInCall();
			return;
		}
		WeldaBexCallParams params = mLc.createDefaultCallParameters();
		if (params == null) {
			mServiceListener.tryingNewOutgoingCallButCannotGetCallParameters();
			return;
		}
		// Video is set only when it was requested and no restriction is in force, and the core's
		// video is enabled before invite is sent.
		if (video && !BandwidthManager.getInstance().isUserRestriction()) {
			params.setVideoEnabled(true);
			mLc.enableVideo(true, true);
		}
		mLc.invite(address, params);
	}

	/** Asks the remote to add video to the current call. */
	public boolean addVideo() {
		WeldaBexCall call = mLc.getCurrentCall();
		// Refuses when there is no call, when video is already on or when the user restriction is
		// set; the copy read here is only tested, never sent.
		if (call == null || call.getCurrentParamsCopy().getVideoEnabled() || BandwidthManager.getInstance().isUserRestriction()) {
			return false;
		}
		WeldaBexCallParams params = call.getCurrentParamsCopy();
		params.setVideoEnabled(true);
		mLc.enableVideo(true, true);
		mLc.updateCall(call, params);
		return true;
	}

	/**
	 * Unlike addVideo, this sends an update whenever a call exists, whether or not video was on,
	 * and it ignores the restriction.
	 */
	public boolean removeVideo() {
		WeldaBexCall call = mLc.getCurrentCall();
		if (call == null) {
			return false;
		}
		WeldaBexCallParams params = call.getCurrentParamsCopy();
		params.setVideoEnabled(false);
		mLc.updateCall(call, params);
		return true;
	}

	/** Selects the front or the back camera, as pref_video_use_front_camera says. */
	public void resetCameraFromPreferences() {
		// Defaults to the front camera when the preference is unset.
		boolean useFront = mPref.getBoolean("pref_video_use_front_camera", true);
		Camera.CameraInfo[] cameras = CameraConfiguration.retrieveCameras();
		// The array index is passed as the device id and the first camera facing the wanted way
		// wins. With cameras [back, front] and useFront true, device 1 is chosen; if no camera
		// matches, the device is left unchanged.
		for (int id = 0; id < cameras.length; id++) {
			if ((cameras[id].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == useFront) {
				mLc.setVideoDevice(id);
				return;
			}
		}
	}

	public void routeAudioToSpeaker() {
		mAudioManager.setSpeakerphoneOn(true);
	}

	public void routeAudioToReceiver() {
		mAudioManager.setSpeakerphoneOn(false);
	}

	/** Plays the key's tone unless the system's dialling tones are turned off. */
	public void playDtmf(ContentResolver r, char dtmf) {
		// A missing system setting counts as 1, so tones play unless the setting is explicitly 0.
		if (Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0) {
			return;
		}
		mLc.playDtmf(dtmf, -1);
	}

	/**
	 * Creates a looping ringer on the ring stream unless ringing is disabled, mGsmIdle is false or
	 * a ringer already exists.
	 */
	private void startRinging() {
		if (sRingingDisabled || !mGsmIdle || mRingerPlayer != null) {
			return;
		}
		try {
			mRingerPlayer = new MediaPlayer();
			mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			// The service listener gets the player before prepare, and this is the only point here
			// where a data source can be set; MediaPlayer.prepare fails without one.
			mServiceListener.onRingerPlayerCreated(mRingerPlayer);
			mRingerPlayer.prepare();
			mRingerPlayer.setLooping(true);
			mRingerPlayer.start();
		} catch (Exception e) {
			// Any failure is logged and not rethrown, so the call goes on without a ringtone.
			CoreLog.e(e, "cannot play the ringtone");
		}
	}

	/**
	 * Releasing the player and clearing the field lets the next incoming call create a new one.
	 */
	private void stopRinging() {
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.release();
			mRingerPlayer = null;
		}
	}

	/**
	 * These core events are passed to the service listener without the core argument and have no
	 * other effect.
	 */
	@Override
	public void globalState(WeldaBexCore lc, GlobalState state, String message) {
		mServiceListener.onGlobalStateChanged(state, message);
	}

	@Override
	public void registrationState(WeldaBexCore lc, RegistrationState state, String message) {
		mServiceListener.onRegistrationStateChanged(state, message);
	}

	@Override
	public void displayStatus(WeldaBexCore lc, String message) {
		mServiceListener.onDisplayStatus(message);
	}

	@Override
	public void callState(WeldaBexCore lc, WeldaBexCall call, WeldaBexCallState state, String message) {
		// Only IncomingReceived starts ringing. Any other state of the ringing call stops it,
		// while states of other calls leave the ringer alone.
		if (state == WeldaBexCallState.IncomingReceived) {
			mRingingCall = call;
			startRinging();
		} else if (call == mRingingCall) {
			mRingingCall = null;
			stopRinging();
		}
		// The service listener hears every state first, then the added listeners in the order they
		// were added.
		mServiceListener.onCallStateChanged(call, state, message);
		for (WeldaBexOnCallStateChangedListener listener : mListeners) {
			listener.onCallStateChanged(call, state, message);
		}
	}

	@Override
	public void callEncryptionChanged(WeldaBexCore lc, WeldaBexCall call, boolean encrypted, String authenticationToken) {
		mServiceListener.onCallEncryptionChanged(call, encrypted, authenticationToken);
	}

	@Override
	public void messageReceived(WeldaBexCore lc, WeldaBexAddress from, WeldaBexChatMessage message) {
		// Messages are dropped unless the service listener also implements
		// WeldaBexOnMessageReceivedListener.
		if (mServiceListener instanceof WeldaBexOnMessageReceivedListener) {
			((WeldaBexOnMessageReceivedListener) mServiceListener).onMessageReceived(from, message);
		}
	}
}
