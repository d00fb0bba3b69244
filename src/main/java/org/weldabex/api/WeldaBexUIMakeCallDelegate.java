/*
 * Callbacks that switch the app's call screen between outgoing, incoming and talking modes, each
 * saying whether video is on, and that leave call mode.
 */
package org.weldabex.api;

/** Implemented by the app: the call screens. */
public interface WeldaBexUIMakeCallDelegate {
    void displayOutgoingCallForUser(String uid, String displayName, boolean withVideo);
    void displayIncomingCallForUser(String uid, String displayName, boolean withVideo);
    void displayTalkingCallForUser(String uid, String displayName, boolean withVideo);
    void exitCallMode();
}
