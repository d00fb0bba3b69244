/*
 * Callbacks for each stage of a call: the remote ringing, connecting, being busy, offline or
 * timing out, failing, pause and resume, video requests and refusals, and the end of the call
 * process. Most of them carry the remote's uid and display name, and displayVideoRequest also
 * carries the isAskingForVideo flag.
 */
package org.weldabex.api;

/** Implemented by the app: what happens during a call. */
public interface WeldaBexUICallProcessDelegate {
    void displayCalleeRinging(String uid, String displayName);
    void displayCallConnectedForUser(String uid, String displayName);
    void displayCallRingingWhenCalleeOffline(String uid, String displayName);
    void displayCalleeBusy(String uid, String displayName);
    void displayCallTimeout(String uid, String displayName);
    void displayMakeRegularCall(String uid, String displayName);
    void displayCallFailed(String uid, String displayName, String message);
    void endupCallProcess();
    void displayResume();
    void displayPausedByMe();
    void displayPausedByCallee(String uid, String displayName);
    void displayVideoRequest(String uid, String displayName, boolean isAskingForVideo);
    void displayVideoCallRejected(String uid, String displayName);
    void startVideoActivity();
    void finishVideoActivity();
    void getCalleeBackOnlineMessage(String uid, String displayName);
}
