/*
 * A runnable walk-through from the app's side. It stores alice's credentials, installs one proxy
 * that prints every delegate call, and starts the SDK with its service. A second core acting as
 * bob then sends a chat message and places a call, alice answers, and bob hangs up. Nothing is
 * asserted; the printed lines are the result.
 */
package org.weldabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.weldabex.api.ChatMessage;
import org.weldabex.api.Database;
import org.weldabex.api.WeldaBexNotificationDelegate;
import org.weldabex.api.WeldaBexUICallProcessDelegate;
import org.weldabex.api.WeldaBexUIChatMessageDelegate;
import org.weldabex.api.WeldaBexUIMakeCallDelegate;
import org.weldabex.api.WeldaBexVoipIF;

/**
 * The start (mvn -q test -Dtest=WeldaBexExample): an app that signs in as alice and prints what the
 * SDK tells it, while a remote phone, bob, sends a chat message and places a call.
 */
@RunWith(RobolectricTestRunner.class)
public class WeldaBexExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Stored before the service is created, which is when registration reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username_preference", "alice")
				.putString("password_preference", "secret").putString("domain_preference", "example.org").commit();

		// the app's delegates print what they get
		Object printer = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WeldaBexNotificationDelegate.class, WeldaBexUIMakeCallDelegate.class,
						WeldaBexUICallProcessDelegate.class, WeldaBexUIChatMessageDelegate.class },
				(proxy, method, args) -> {
					// Each line names the delegate method. A ChatMessage argument is shown as its
					// quoted content and its sender.
					StringBuilder line = new StringBuilder("app: ").append(method.getName());
					for (Object arg : args == null ? new Object[0] : args) {
						line.append(' ').append(arg instanceof ChatMessage
								? "\"" + ((ChatMessage) arg).messageContent + "\" from " + ((ChatMessage) arg).chatUserName : arg);
					}
					System.out.println(line);
					return null;
				});
		WeldaBexVoipIF.fSetNotificationDelegate((WeldaBexNotificationDelegate) printer);
		WeldaBexVoipIF.fSetMakeCallDelegate((WeldaBexUIMakeCallDelegate) printer);
		WeldaBexVoipIF.fSetCallProcessDelegate((WeldaBexUICallProcessDelegate) printer);
		WeldaBexVoipIF.fSetChatMessageDelegate((WeldaBexUIChatMessageDelegate) printer);

		WeldaBexVoipIF sdk = WeldaBexVoipIF.getInstance(app);
		// Under Robolectric this only records a request, so the service is created by hand next.
		sdk.fStartWeldaBexService();
		// Android's part: create the service that was asked for, and a connected network
		Robolectric.buildService(WeldaBexService.class).create();
		// Marked connected before fBecomeActive, so the SDK finds the network reachable.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		sdk.fBecomeActive();
		// Call states also print through this listener, alongside the delegate lines.
		WeldaBexVoipIF.fAddCallStateChangeListenerToVideoActivity(
				(call, state, message) -> System.out.println("call state: " + state + " (" + message + ")"));
		idle();

		// the remote phone: bob on a second engine core sends a message, calls, and hangs up
		SdkTestCase.Phone bob = new SdkTestCase.Phone(app, "bob");
		// The wire text is the normal-text type, the date, a bar, key m1 in braces, an empty group
		// field, and then the content.
		bob.send("alice", ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE + Database.chatMessage_dateToUTCString(new Date()) + "|{m1}{}Hello Alice");
		// idle() delivers both the message and the invite to alice.
		bob.call("alice", false);
		idle();
		// the app's incoming call screen answers
		sdk.fEnterIncallModeIfCallPending();
		WeldaBexVoipIF.fAcceptCallIfIncomingPending();
		idle();
		// Bob hangs up. After idle() has delivered the end, fExitCallMode closes call mode on
		// alice's side.
		bob.core.terminateAllCalls();
		idle();
		WeldaBexVoipIF.fExitCallMode();
	}

	/**
	 * Runs everything due on the main looper.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
