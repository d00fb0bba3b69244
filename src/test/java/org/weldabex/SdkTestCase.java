/*
 * Base for the SDK tests. Before each test it resets static state, stores alice's preferences,
 * installs one recording proxy as all four delegates, connects the network, starts the SDK and its
 * service, and registers bob. After each test it tears both engines down. Helpers restart the
 * service, query the database, toggle the network, and drain the main looper.
 */
package org.weldabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.weldabex.api.ChatMessage;
import org.weldabex.api.WeldaBexNotificationDelegate;
import org.weldabex.api.WeldaBexUICallProcessDelegate;
import org.weldabex.api.WeldaBexUIChatMessageDelegate;
import org.weldabex.api.WeldaBexUIMakeCallDelegate;
import org.weldabex.api.WeldaBexVoipIF;
import org.weldabex.api.WeldaBexWebServerIF;
import org.weldabex.core.GlobalState;
import org.weldabex.core.RegistrationState;
import org.weldabex.core.WeldaBexAddress;
import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCallParams;
import org.weldabex.core.WeldaBexCallState;
import org.weldabex.core.WeldaBexChatMessage;
import org.weldabex.core.WeldaBexCore;
import org.weldabex.core.WeldaBexCoreListener;

/**
 * The app's part for the tests: account "alice" in the settings, delegates that record what they
 * get, the service as Android creates it, and a remote phone "bob" played by a second core.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected Application app;
	protected WeldaBexVoipIF sdk;
	/**
	 * Destroying this controller stops alice's engine; restart() and the teardown depend on it
	 * holding the current service.
	 */
	protected ServiceController<WeldaBexService> service;
	/** What the app's delegates were told, one line each: method and arguments. */
	protected final List<String> events = new ArrayList<String>();
	/**
	 * The remote peer. It is recreated in every setup and destroyed in every teardown.
	 */
	protected Phone bob;

	/** A remote phone: a core of its own that records its call states and the texts it receives. */
	public static class Phone implements WeldaBexCoreListener {
		public final WeldaBexCore core;
		public final List<String> states = new ArrayList<String>();
		public final List<String> texts = new ArrayList<String>();

		public Phone(Context context, String userName) {
			core = new WeldaBexCore(this, context);
			core.register(userName, "", "127.0.0.1", "udp");
		}

		/**
		 * Video is enabled on both the core and the params so the offer matches. The callee's name
		 * also serves as its display name.
		 */
		public WeldaBexCall call(String to, boolean video) {
			core.enableVideo(video, video);
			WeldaBexCallParams params = core.createDefaultCallParameters();
			params.setVideoEnabled(video);
			return core.invite(core.interpretUrl(to, to), params);
		}

		/**
		 * The text goes out raw, so tests build the wire prefixes themselves.
		 */
		public void send(String to, String text) {
			core.createChatRoom(to).sendMessage(text);
		}

		/**
		 * Only call states and received texts are recorded; the other callbacks do nothing.
		 */
		public void globalState(WeldaBexCore lc, GlobalState state, String message) {}
		public void registrationState(WeldaBexCore lc, RegistrationState state, String message) {}
		public void displayStatus(WeldaBexCore lc, String message) {}
		public void callEncryptionChanged(WeldaBexCore lc, WeldaBexCall call, boolean encrypted, String token) {}

		/**
		 * Recorded as the state, a space and the message, which tests compare whole, for example
		 * CallEnd Call ended by remote.
		 */
		public void callState(WeldaBexCore lc, WeldaBexCall call, WeldaBexCallState state, String message) {
			states.add(state + " " + message);
		}

		public void messageReceived(WeldaBexCore lc, WeldaBexAddress from, WeldaBexChatMessage message) {
			texts.add(message.getText());
		}
	}

	@Before
	public void startSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// singletons of an earlier test's application
		for (Field f : new Field[] { WeldaBexVoipIF.class.getDeclaredField("instance"),
				WeldaBexWebServerIF.class.getDeclaredField("instance"), WeldaBexService.class.getDeclaredField("oldMessagePool") }) {
			// Robolectric gives each test a new Application, so these statics are nulled by
			// reflection before the SDK is touched.
			f.setAccessible(true);
			f.set(null, null);
		}
		// Public static call flags that a test may have changed are put back by hand.
		WeldaBexVoipIF.mCallState = 0;
		WeldaBexVoipIF.mCalleeName = null;
		WeldaBexVoipIF.mIsRemoteRequireVideo = false;
		WeldaBexVoipIF.fSetVideoCallLaunched(false);
		WeldaBexVoipIF.fSetMainActivity(null);
		WeldaBexVoipIF.fDisableRingingInSDK(false);
		setPreference("username_preference", "alice");
		setPreference("password_preference", "secret");
		// One proxy serves as all four delegates. Each call is recorded as the method name
		// followed by its arguments, a ChatMessage shown by its content, and returns null.
		Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WeldaBexNotificationDelegate.class, WeldaBexUIMakeCallDelegate.class,
						WeldaBexUICallProcessDelegate.class, WeldaBexUIChatMessageDelegate.class },
				(proxy, method, args) -> {
					StringBuilder line = new StringBuilder(method.getName());
					for (Object arg : args == null ? new Object[0] : args) {
						line.append(' ').append(arg instanceof ChatMessage ? ((ChatMessage) arg).messageContent : arg);
					}
					events.add(line.toString());
					return null;
				});
		WeldaBexVoipIF.fSetNotificationDelegate((WeldaBexNotificationDelegate) recorder);
		WeldaBexVoipIF.fSetMakeCallDelegate((WeldaBexUIMakeCallDelegate) recorder);
		WeldaBexVoipIF.fSetCallProcessDelegate((WeldaBexUICallProcessDelegate) recorder);
		WeldaBexVoipIF.fSetChatMessageDelegate((WeldaBexUIChatMessageDelegate) recorder);
		// Connected before the SDK starts, which is why reachability starts out true.
		setNetworkConnected(true);
		sdk = WeldaBexVoipIF.getInstance(app);
		// Starting only records a request with Robolectric. The controller then creates the
		// service, and fBecomeActive follows.
		sdk.fStartWeldaBexService();
		service = Robolectric.buildService(WeldaBexService.class).create();
		sdk.fBecomeActive();
		// bob registers after alice, and idle() finishes the work both registrations queued.
		bob = new Phone(app, "bob");
		idle();
	}

	/** Stops the service and lets Android create it again, as after a change of settings. */
	protected void restart() {
		// The new service reads the preferences again when it is created, and fBecomeActive plus
		// idle() complete its registration.
		service.destroy();
		service = Robolectric.buildService(WeldaBexService.class).create();
		sdk.fBecomeActive();
		idle();
	}

	protected void setPreference(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/** The first column of the first row a query on the SDK's database gives. */
	protected String query(String sql, String... args) {
		// Each query opens and closes its own connection to the SDK's file. A query that returns
		// no rows throws instead of giving null.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("weldabex.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			return DatabaseUtils.stringForQuery(db, sql, args);
		} finally {
			db.close();
		}
	}

	@After
	public void stopSdk() {
		// Skipped when a test has already destroyed the service.
		if (WeldaBexService.isReady()) {
			service.destroy();
		}
		bob.core.destroy();
	}

	protected void setNetworkConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi network that is available, with its state set to connected or disconnected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	protected static void idle() {
		// Runs everything due on the main looper without advancing its clock. Delayed work waits
		// for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a delegate was told something starting with that line. */
	protected boolean told(String line) {
		// A prefix match, so a check can leave out trailing arguments. It also matches longer
		// lines: getChatMessage hello matches getChatMessage hello again.
		for (String e : events) {
			if (e.startsWith(line)) {
				return true;
			}
		}
		return false;
	}
}
