/*
 * Groups the two callback interfaces that WeldaBexManager drives. The service listener is required
 * and also receives call states. The message listener is optional; it takes effect only when the
 * service listener object implements it as well.
 */
package org.weldabex;

import android.media.MediaPlayer;

import org.weldabex.core.GlobalState;
import org.weldabex.core.RegistrationState;
import org.weldabex.core.WeldaBexAddress;
import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexChatMessage;

/** What WeldaBexManager tells the service. */
public interface WeldaBexSimpleListener {
	interface WeldaBexServiceListener extends WeldaBexOnCallStateChangedListener {
		void onGlobalStateChanged(GlobalState state, String message);
		void onRegistrationStateChanged(RegistrationState state, String message);
		void onDisplayStatus(String message);
		void onCallEncryptionChanged(WeldaBexCall call, boolean encrypted, String authenticationToken);
		/**
		 * Called before the ringer is prepared, so the implementation must set the player's data
		 * source here.
		 */
		void onRingerPlayerCreated(MediaPlayer mRingerPlayer);
		/**
		 * These three report why newOutgoingCall placed no call.
		 */
		void tryingNewOutgoingCallButAlreadyInCall();
		void tryingNewOutgoingCallButCannotGetCallParameters();
		void tryingNewOutgoingCallButWrongDestinationAddress();
	}

	interface WeldaBexOnMessageReceivedListener {
		void onMessageReceived(WeldaBexAddress from, WeldaBexChatMessage message);
	}
}
