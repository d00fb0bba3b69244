/*
 * Exposes a single static-and-instance facade for voice/video calls and text chat on top of
 * WeldaBexManager, WeldaBexService and the core object they hold. Call actions (accept, dial,
 * pause, resume, terminate, video add/remove, audio routing, DTMF) are forwarded to the manager or
 * core, and most first check WeldaBexService.isReady() and return a neutral value when it is not.
 * Chat and receipt messages are encoded into one text string per message and sent through a core
 * chat room. Two state listeners then decode that text, update the Database, and notify the chat
 * delegate. UI delegates, call flags and preferences live in static fields shared by every caller,
 * while methods needing the application context run on the instance returned by getInstance.
 */
package org.weldabex.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.weldabex.BandwidthManager;
import org.weldabex.CallManager;
import org.weldabex.CoreLog;
import org.weldabex.Log;
import org.weldabex.NetworkManager;
import org.weldabex.WeldaBexManager;
import org.weldabex.WeldaBexOnCallStateChangedListener;
import org.weldabex.WeldaBexPreferenceManager;
import org.weldabex.WeldaBexService;
import org.weldabex.WeldaBexUtils;
import org.weldabex.core.WeldaBexAddress;
import org.weldabex.core.WeldaBexCall;
import org.weldabex.core.WeldaBexCallParams;
import org.weldabex.core.WeldaBexCallState;
import org.weldabex.core.WeldaBexChatMessage;
import org.weldabex.core.WeldaBexChatMessageState;
import org.weldabex.core.WeldaBexChatRoom;
import org.weldabex.core.WeldaBexCore;
import org.weldabex.core.WeldaBexCoreException;
import org.weldabex.video.CameraConfiguration;
import org.weldabex.video.VideoWindowImpl;

public class WeldaBexVoipIF {

    public final static String IO_KEY = "direction";
    public final static String IO_OUT = "out";
    public final static String IO_IN  = "in";
    public final static String IO_TALKING  = "talking";

    public static String mCalleeName;

    /**
     * Only fSetLoginToServer writes this flag; it is read back by fHasLoginToServer, and
     * fSendChatMessage treats false as a network error.
     */
    private static boolean mIsRegistered = false;
    private static boolean mIsVideoCallLaunched = false;
    /**
     * Set from the remote call parameters in fEnterIncallModeIfCallPending;
     * fAcceptCallIfIncomingPending reads it to decide whether to add video right after accepting.
     */
    public static boolean mIsRemoteRequireVideo = false;
    /**
     * Records the video choice passed to fNewOutgoingCall before the call is placed.
     */
    public static boolean mIsLocalRequireVideo  = false;

    /**
     * Delegates are static, so the last setter call wins for every caller; each starts null, which
     * is why callers check the getter before use.
     */
    private static WeldaBexNotificationDelegate notificationDelegate;
    private static WeldaBexUIMakeCallDelegate makeCallDelegate;
    private static WeldaBexUICallProcessDelegate callProcessDelegate;
    private static WeldaBexUIChatMessageDelegate chatMessageDelegate;

    /**
     * fReadyForGoInCall refuses any value other than 0; nothing in this class assigns it.
     */
    public static int mCallState;
    /**
     * Last angle pushed to the core by fVideoCall_AutoAdjustVideoRotation; starting at 0 means a
     * first reading of 0 is never sent.
     */
    private static int mPreviousDeviceRotation = 0;

    private static WeldaBexVoipIF instance;
    private Context mContext;
    /**
     * Static but assigned by the constructor, so each construction replaces the preferences used
     * by fStartWeldaBexService and fSetTransportMethod.
     */
    private static SharedPreferences mPref;

    /**
     * Listener for ordinary chat messages, which decodes the sent text and updates the message
     * row; mSendReceiptCBListener below handles receipt and notice texts instead.
     */
    private WTSendChatMessageCBListener mSendChatMessageCBListener;
    private WTSendReceiptCBListener mSendReceiptCBListener;


    /**
     * Creates the shared instance on the first call only; the context passed on later calls is
     * ignored.
     */
    public static final WeldaBexVoipIF getInstance(Context context) {
        if(instance == null){
            instance = new WeldaBexVoipIF(context);
        }

        return instance;
    }

    public WeldaBexVoipIF(Context context) {
        // Keeps the application context rather than the caller's context, so an Activity passed in
        // is not held by the long-lived instance.
        mContext = context.getApplicationContext();
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSendChatMessageCBListener = new WTSendChatMessageCBListener();
        mSendReceiptCBListener = new WTSendReceiptCBListener();
    }

    /**
     * Decodes the text of an outgoing message back into a ChatMessage, the inverse of the
     * one-to-one format built in fSendChatMessage. Returns null for null or empty text.
     */
    private static ChatMessage getChatMessageFromStrOut(String lMessage){
        if(lMessage == null || lMessage.length() < 1){
            return null;
        }

        ChatMessage msg = new ChatMessage();
        CoreLog.e("index of | is:" + lMessage.indexOf("|"));
        // A '|' at index 24 selects the newer layout. The first character (the type prefix) is
        // skipped, and indices 1 to 23 hold the date.
        if(lMessage.indexOf("|") == 24){
            // This is for the new format
            int index = lMessage.indexOf("|");//end of the time stamp; new-format date strings are 24 characters long
            // Example: "T" + a 23-character date + "|{k1}{}hi" gives that date as sentDate and
            // "{k1}{}hi" as messageContent.
            msg.sentDate = lMessage.substring(1, index);
            msg.messageContent = lMessage.substring(index + 1);
        }else{
            // This is for the old format
            CoreLog.e("This Message isMsgForOldWeldaBexUser ");
            // Older texts have no '|' separator; the timestamp runs from index 1 up to the first
            // '{', and the content starts at that brace.
            int index = lMessage.indexOf("{");//find the time stamp
            msg.sentDate = lMessage.substring(1, index);
            // convert the old date format to the current date string format
            msg.sentDate = Database.chatMessage_dateToUTCString(Database.chatMessage_UTCStringToDate_oldversion(msg.sentDate));
            msg.messageContent = lMessage.substring(index);
        }

        String msgID = null;
        // Strips a leading "{id}" from the content. Continuing the example, "}" is at 3, so msgID
        // becomes "k1" and the content "{}hi"; the empty "{}" stays in the content.
        int index = msg.messageContent.indexOf("}");//find the msgId
        if(index != -1){
            msgID = msg.messageContent.substring(0, index);
            msgID = msgID.substring(1);
            msg.messageContent = msg.messageContent.substring(index + 1);
        }else{
            CoreLog.e("Message format inccorect");
        }

        // Without an id, or with the placeholder "-1", the key is derived from the sent date, so
        // the database row can still be matched.
        if(TextUtils.isEmpty(msgID) || "-1".equals(msgID)){
            msg.uniqueKey = Database.chatMessageSentDateToUniqueKey(msg.sentDate);
        }else{
            msg.uniqueKey = msgID;
        }

        return msg;
    }


    // SendChatMessageCBListener
    private class WTSendChatMessageCBListener implements WeldaBexChatMessage.StateListener{
        /**
         * Reacts only to InProgress, Delivered and NotDelivered, and maps each to its database
         * update. The same state and the decoded unique key then go to the chat delegate, if one
         * is set. A new Database helper is created and opened for each callback.
         */
        public void onWeldaBexChatMessageStateChanged(WeldaBexChatMessage wtmsg, WeldaBexChatMessageState state){
            String lMessage = wtmsg.getText();

            if(state != WeldaBexChatMessageState.InProgress && state != WeldaBexChatMessageState.Delivered && state != WeldaBexChatMessageState.NotDelivered){
                return;
            }

            ChatMessage msg = getChatMessageFromStrOut(lMessage);
            Database dbHelper = new Database(mContext);
            dbHelper.open();

            if(state == WeldaBexChatMessageState.InProgress){
                dbHelper.setChatMessageInProgress(msg);
            }else if(state == WeldaBexChatMessageState.Delivered){
                dbHelper.setChatMessageSent(msg);
            }else if(state == WeldaBexChatMessageState.NotDelivered){
                dbHelper.setChatMessageCannotSent(msg);
            }

            if(WeldaBexVoipIF.fGetChatMessageDelegate() != null){
                WeldaBexVoipIF.fGetChatMessageDelegate().sendChatMessageUpdate(msg.uniqueKey, state);
            }
        }
    }

    /**
     * Splits receipt text into a one-character type and the remaining body, e.g. "X42" gives type
     * "X" and content "42"; null or empty text gives null.
     */
    private static ChatMessage getChatMessageFromReceipt(String lMessage){
        if(lMessage == null || lMessage.length() < 1){
            return null;
        }

        ChatMessage msg = new ChatMessage();
        msg.msgType = lMessage.substring(0,1);
        msg.messageContent= lMessage.substring(1);

        return msg;
    }

    private class WTSendReceiptCBListener implements WeldaBexChatMessage.StateListener {
        /**
         * Acts only on the final Delivered or NotDelivered states and needs the peer's user name
         * as the database key. A delivered receipt removes any stored unsent copy. A failed one is
         * stored with the type, body and user that fResendUnsentReceipt takes, so it can be sent
         * again later.
         */
        public void onWeldaBexChatMessageStateChanged(WeldaBexChatMessage wtmsg, WeldaBexChatMessageState state){
            String lMessage = wtmsg.getText();
            Log.e("WTSendReceiptCBListener:onWeldaBexChatMessageStateChanged:" + wtmsg.getText() + ":" + state.toString());
            if(state != WeldaBexChatMessageState.Delivered &&
               state != WeldaBexChatMessageState.NotDelivered){
                return;
            }

            WeldaBexAddress to = wtmsg.getPeerAddress();
            if(to == null){return;}

            String toUserName = to.getUserName();
            if(toUserName == null){return;}

            ChatMessage msg = getChatMessageFromReceipt(lMessage);
            msg.chatUserName = toUserName;

            Database dbHelper = new Database(mContext);
            dbHelper.open();

            if(state == WeldaBexChatMessageState.Delivered){
                dbHelper.deleteUnsentReceipt(msg);
            }else if(state == WeldaBexChatMessageState.NotDelivered){
                dbHelper.storeUnsentReceipt(msg);
            }
        }
    }




    /**
     * Returns the manager's acceptance result. When the remote side asked for video, it also
     * starts a video invite afterwards, whose outcome does not affect the return value.
     */
    public static boolean fAcceptCallIfIncomingPending() throws WeldaBexCoreException {
        boolean rlt = WeldaBexManager.getInstance().acceptCallIfIncomingPending();
        if(mIsRemoteRequireVideo == true)
        {
            fStartVideoCallInvite();
        }

        return rlt;
    }

    public static void fAcceptVideoCallRequest(boolean accept){
        // Declining still sends a call-update answer with video disabled rather than ignoring the
        // request.
        acceptCallUpdate(accept);
    }

    /**
     * Answers a pending call update on the current call using a copy of its current parameters,
     * with only the video flag changed. Returns silently when there is no core or no current call,
     * and only prints a failure from the core.
     */
    private static void acceptCallUpdate(boolean accept) {
        Log.e("acceptCallUpdate:"+accept);
        WeldaBexCore theCore = WeldaBexManager.getLc();
        if(theCore == null){return;}

        WeldaBexCall call = theCore.getCurrentCall();
        if (call == null) {return;}

        WeldaBexCallParams params = call.getCurrentParamsCopy();
        if(accept){
            params.setVideoEnabled(true);
            // Accepting also turns on video in the core itself (both booleans true), not just in
            // the call parameters.
            WeldaBexManager.getLc().enableVideo(true, true);
        }else{
            params.setVideoEnabled(false);
        }

        try {
            WeldaBexManager.getLc().acceptCallUpdate(call, params);
        } catch (WeldaBexCoreException e) {
            e.printStackTrace();
        }
    }

    public static void fAddCallStateChangeListenerToVideoActivity(WeldaBexOnCallStateChangedListener listener) {
        WeldaBexManager.addListener(listener);
    }

    /**
     * When the core is in a call, records whether the remote side offered video. It then asks the
     * make-call delegate to show either the incoming screen (an invite still pending) or the
     * talking screen.
     */
    public void fEnterIncallModeIfCallPending(){
        if(!WeldaBexService.isReady()){return;}

        if(WeldaBexManager.getLc().isIncall()){
            WeldaBexCore lc = WeldaBexManager.getLc();
            WeldaBexCall lCall = lc.getCurrentCall();
            boolean withVideo = lCall.getRemoteParams().getVideoEnabled();
            mIsRemoteRequireVideo = withVideo;

            if (lc.isInComingInvitePending()) {
                Log.e("fEnterIncallModeIfCallPending withVideo:" + withVideo);
                // fReadyForGoInCall runs before the delegate null check, so its camera reset and
                // wake lock happen even when no delegate is set.
                if(fReadyForGoInCall() == true && fGetMakeCallDelegate() != null){
                    fGetMakeCallDelegate().displayIncomingCallForUser(lc.getCurrentCall().getRemoteAddress().getUserName(),
                            lc.getCurrentCall().getRemoteAddress().getDisplayName(),
                            withVideo);
                }
            }else{
                Log.e("checkEnterIncallMode：","onNewIntent 2");
                if(fReadyForGoInCall() == true && fGetMakeCallDelegate() != null){
                    fGetMakeCallDelegate().displayTalkingCallForUser(lc.getCurrentCall().getRemoteAddress().getUserName(),
                            lc.getCurrentCall().getRemoteAddress().getDisplayName(),
                            withVideo);
                }
            }
        }
    }

    /**
     * Undoes what fReadyForGoInCall set up: restores the camera from preferences and releases the
     * full wake lock, and also lifts the user bandwidth restriction.
     */
    public static void fExitCallMode(){
        BandwidthManager.getInstance().setUserRestriction(false);
        WeldaBexManager.getInstance().resetCameraFromPreferences();
        ManageWakeLock.releaseFull();
    }

    public static final WeldaBexUICallProcessDelegate fGetCallProcessDelegate() {return callProcessDelegate;}
    public static final WeldaBexUIChatMessageDelegate fGetChatMessageDelegate() {return chatMessageDelegate;}
    public static final WeldaBexNotificationDelegate fGetNotificationDelegate() {
        return notificationDelegate;
    }


    /**
     * Null means either the service is not ready or the core has no current call.
     */
    public static WeldaBexCall fGetCurrentCall() {
        if (!WeldaBexService.isReady()) {
            Log.e("fGetCurrentCall called when WeldaBexService not ready");
            return null;
        }

        return WeldaBexManager.getLc().getCurrentCall();
    }

    /**
     * Returns 0 when the service is not ready or there is no current call, the same value as a
     * call that has just started.
     */
    public static int fGetCurrentCallDuration() {
        if (!WeldaBexService.isReady()) {
            Log.e("fGetCurrentCallDuration called when WeldaBexService not ready");
            return 0;
        }

        WeldaBexCall call = WeldaBexManager.getLc().getCurrentCall();
        return call == null ? 0 : call.getDuration();
    }

    /**
     * As with the duration, 0 covers three cases: no service, no call, or a real zero reading.
     */
    public static float fGetCurrentCallQuality() {
        if (!WeldaBexService.isReady()) {
            Log.e("fGetCurrentCallQuality called when WeldaBexService not ready");
            return 0;
        }

        WeldaBexCall call = WeldaBexManager.getLc().getCurrentCall();
        return call == null ? 0 : call.getCurrentQuality();
    }

    /**
     * The main activity class is stored on WeldaBexService itself, not in this class;
     * fSetMainActivity writes the same field.
     */
    public static Class<?> fGetMainActivity()
    {
        return WeldaBexService.mainActivity;
    }

    public static final WeldaBexUIMakeCallDelegate fGetMakeCallDelegate() {
        return makeCallDelegate;
    }



    /**
     * Sends a group join request to one buddy through fSendChatMessage, whose type whitelist
     * includes this type. The content is "{}" followed by the group id, e.g. "{}g1" for group
     * "g1".
     */
    public boolean fGroupChat_InviteUser(String groupID, String buddyID) {
        if(groupID == null || buddyID == null){Log.e("groupID/buddyID cannot be null in fGroupChat_InviteUser, do nothing");return false;}

        ChatMessage msg = new ChatMessage();
        msg.msgType = ChatMessage.MSGTYPE_GROUPCHAT_JOIN_REQUEST;
        msg.chatUserName = buddyID;
        msg.messageContent = "{}" + groupID;

        return fSendChatMessage(msg);
    }


    /**
     * For an incoming GSM call, marks GSM busy and returns the result of pausing every VoIP call.
     * Otherwise it only marks GSM idle and returns true; paused calls stay paused until
     * fPauseResumeCall resumes them.
     */
    public static boolean fGSMStateChanged(boolean isGSMCallIncoming){
        if (!WeldaBexManager.isInstanciated()) {
            Log.e("fGSMStateChanged:GSM call state changed but manager not instantiated");
            return false;
        }

        if (isGSMCallIncoming == true) {
            WeldaBexManager.setGsmIdle(false);
            return WeldaBexManager.getLc().pauseAllCalls();// pause
        } else {
            WeldaBexManager.setGsmIdle(true);
            return true;
        }
    }

    /**
     * Reports only the cached flag; no server is queried.
     */
    public static boolean fHasLoginToServer()
    {
        return mIsRegistered;
    }

    /**
     * Reflects whether the current call's camera is enabled; false also when there is no call or
     * no service.
     */
    public static boolean fIsCurrentCallVideoCaptureEnable() {
        if (!WeldaBexService.isReady()) {
            Log.e("fIsCurrentCallVideoCaptureEnable called when WeldaBexService not ready");
            return false;
        }

        WeldaBexCall call = WeldaBexManager.getLc().getCurrentCall();
        if (call != null) {
            return call.cameraEnabled();
        }

        return false;
    }

    public static boolean fIsIncall() {
        if (!WeldaBexService.isReady()) {
            Log.e("fIsIncall called when WeldaBexService not ready");
            return false;
        }

        return WeldaBexManager.getLc().isIncall();
    }

    /**
     * Returns the shared NetworkManager flag, which fBecomeActive refreshes from the system
     * connectivity state.
     */
    public static boolean fIsNetworkReachable()
    {
        return NetworkManager.isConnected;
    }



    public static boolean fIsVideoCallLaunched()
    {
        return mIsVideoCallLaunched;
    }

    /**
     * Asks the core whether video is enabled globally, independent of any single call.
     */
    public static boolean fIsVideoHasBeenEnabled() {
        if (!WeldaBexService.isReady()) {
            Log.e("fIsVideoHasBeenEnabled called when WeldaBexService not ready");
            return false;
        }

        return WeldaBexManager.getLc().isVideoEnabled();
    }

    /**
     * Stricter than WeldaBexService.isReady(): it also requires the manager to still hold a core
     * that has not been destroyed.
     */
    public static boolean fIsWeldaBexServiceReady(){
        WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();
        if(lc == null){
            return false;
        }

        if(!WeldaBexService.isReady()){
            return false;
        }

        return true;
    }

    public static void fMuteMic(boolean isMuted) {
        if (!WeldaBexService.isReady()) {
            Log.e("fMuteMic called when WeldaBexService not ready");
            return;
        }

        WeldaBexManager.getLc().muteMic(isMuted);
    }

    /**
     * A null user id is ignored; the local video choice is recorded before the manager dials so
     * later code can compare it with the remote side.
     */
    public static void fNewOutgoingCall(String strUid, String strDisplayName, boolean initWithVideo)
    {
        if(strUid == null){return;}//do nothing
        mIsLocalRequireVideo = initWithVideo;

        WeldaBexManager.getInstance().newOutgoingCall(strUid, strDisplayName, initWithVideo);
    }

    /**
     * Sends a missed-call notice whose text is the missed-call type followed by the call's start
     * date. It goes through the receipt listener, so a failed send is stored for
     * fResendUnsentReceipt. True only means the text was handed to a chat room, not that it
     * arrived.
     */
    public boolean fNotifyCalleeForMissedCall(CallLog callLog){
        if(!WeldaBexService.isReady()){Log.e("fNotifyCalleeForMissedCall called when WeldaBexService not ready");return false;}

        if(callLog.contact == null || callLog.startDate == null){
            Log.e("contact cannot be null in fNotifyCalleeForMissedCall, do nothing");
            return false;
        }
        if(callLog.contact.length() < 1){Log.e("contact is not correct in fSendChatMessage, do nothing");return false;}

        String strOutput = String.format("%s%s", ChatMessage.MSGTYPE_GET_MISSED_CALL, callLog.startDate);
        boolean rlt = false;

        WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();

        WeldaBexChatRoom chatRoom = null;
        if(lc != null){
            chatRoom = lc.createChatRoom(callLog.contact);
        }

        if(chatRoom != null){
            WeldaBexChatMessage wtChatMessage = chatRoom.createWeldaBexChatMessage(strOutput);
            chatRoom.sendMessage(wtChatMessage, mSendReceiptCBListener);
            rlt = true;
        }else{
            rlt = false;
        }

        return rlt;
    }

    /**
     * A read receipt is the read-receipt type followed by the remote message id. The id "-1" is
     * refused because getChatMessageFromStrOut uses it to mean "no id".
     */
    public boolean fNotifyMessageRead(String senderID, String remoteMsgID){
        if(!WeldaBexService.isReady()){Log.e("fNotifyMessageRead called when WeldaBexService not ready");return false;}

        if(senderID == null || remoteMsgID == null || remoteMsgID.equals("-1") == true){
            Log.e("fNotifyMessageRead", "senderID or remoteMsgID cant be null");
            return false;
        }

        String strOutput = ChatMessage.MSGTYPE_SENT_MSG_READED_RECEIPT + remoteMsgID;
        boolean rlt = false;
        WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();

        WeldaBexChatRoom chatRoom = null;
        if(lc != null){
            chatRoom = lc.createChatRoom(senderID);
        }

        if(chatRoom != null){
            WeldaBexChatMessage wtChatMessage = chatRoom.createWeldaBexChatMessage(strOutput);
            chatRoom.sendMessage(wtChatMessage, mSendReceiptCBListener);
            rlt = true;
        }else{
            rlt = false;
        }

        return rlt;
    }

    /**
     * The group variant wraps the group id in braces before the message id, e.g. group "g1" and id
     * "42" give the type followed by "{g1}42". It is sent to the original sender, not to the
     * group.
     */
    public boolean fNotifyMessageReadInGroupChat(String groupID, String senderID, String remoteMsgID){
        if(!WeldaBexService.isReady()){Log.e("fNotifyMessageReadInGroupChat called when WeldaBexService not ready");return false;}

        if(groupID == null || senderID == null || remoteMsgID == null){
            Log.e("fNotifyMessageReadInGroupChat", "groupID,senderID or remoteMsgID cant be null");
            return false;
        }

        String strOutput = ChatMessage.MSGTYPE_SENT_MSG_READED_RECEIPT + String.format("{%s}%s", groupID, remoteMsgID);
        boolean rlt = false;
        WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();

        WeldaBexChatRoom chatRoom = null;
        if(lc != null){
            chatRoom = lc.createChatRoom(senderID);
        }

        if(chatRoom != null){
            WeldaBexChatMessage wtChatMessage = chatRoom.createWeldaBexChatMessage(strOutput);
            chatRoom.sendMessage(wtChatMessage, mSendReceiptCBListener);
            rlt = true;
        }else{
            rlt = false;
        }

        return rlt;
    }

    /**
     * A delivery receipt is the received-receipt type followed by the message id; like the read
     * receipt, a null id or "-1" returns false without sending.
     */
    public boolean fNotifyMessageReceived(String senderID, String msgID){
        if(!WeldaBexService.isReady()){Log.e("fNotifyMessageReceived called when WeldaBexService not ready");return false;}

        if(senderID == null || msgID == null || msgID.equals("-1") == true){
            return false;
        }

        String strOutput = ChatMessage.MSGTYPE_SENT_MSG_RECEIPT + msgID;
        boolean rlt = false;
        WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();

        WeldaBexChatRoom chatRoom = null;
        if(lc != null){
            chatRoom = lc.createChatRoom(senderID);
        }

        if(chatRoom != null){
            WeldaBexChatMessage wtChatMessage = chatRoom.createWeldaBexChatMessage(strOutput);
            chatRoom.sendMessage(wtChatMessage, mSendReceiptCBListener);
            rlt = true;
        }else{
            rlt = false;
        }

        return rlt;
    }

    /**
     * Rebuilds receipt text as type + body, the inverse of getChatMessageFromReceipt, and resends
     * it through the receipt listener. Only the two receipt types and the missed-call type are
     * accepted, and bodies shorter than two characters are refused.
     */
    public boolean fResendUnsentReceipt(ChatMessage msg){
        if(!WeldaBexService.isReady()){Log.e("fResendUnsentReceipt called when WeldaBexService not ready");return false;}

        if(msg == null){return false;}
        String senderID = msg.chatUserName;
        String messageBody = msg.messageContent;

        if(senderID == null || messageBody == null || messageBody.length() < 2){return false;}

        String msgType = msg.msgType;

        if(msgType == null ||
           (msgType.equals(ChatMessage.MSGTYPE_SENT_MSG_RECEIPT) == false && msgType.equals(ChatMessage.MSGTYPE_SENT_MSG_READED_RECEIPT) == false && msgType.equals(ChatMessage.MSGTYPE_GET_MISSED_CALL) == false)){
            return false;
        }

        String strOutput = msgType + messageBody;
        boolean rlt = false;
        WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();

        WeldaBexChatRoom chatRoom = null;
        if(lc != null){
            chatRoom = lc.createChatRoom(senderID);
        }

        if(chatRoom != null){
            WeldaBexChatMessage wtChatMessage = chatRoom.createWeldaBexChatMessage(strOutput);
            chatRoom.sendMessage(wtChatMessage, mSendReceiptCBListener);
            rlt = true;
        }else{
            rlt = false;
        }

        return rlt;
    }

    /**
     * Pausing acts on the current call only. Resuming needs exactly one paused call, so with none
     * or several paused calls nothing is resumed.
     */
    public static void fPauseResumeCall(boolean bIsPausing){
        if(!WeldaBexService.isReady()){Log.e("fPauseResumeCall called when WeldaBexService not ready");return;}

        if(bIsPausing){
            WeldaBexCore lc = WeldaBexManager.getLc();
            WeldaBexCall lCall = lc.getCurrentCall();
            if(lCall != null){
                lc.pauseCall(lCall);
            }
        }else{
            WeldaBexCore lc = WeldaBexManager.getLc();
            List<WeldaBexCall> pausedCalls =
                    WeldaBexUtils.getCallsInState(
                            lc, Arrays.asList(WeldaBexCallState.Paused));

            // only resume when exactly one call is paused
            if (pausedCalls.size() == 1){
                WeldaBexCall callToResume = pausedCalls.get(0);
                lc.resumeCall(callToResume);
            }
        }
    }

    /**
     * Checks in order: no tracked call state, service and core ready, and the phone's own
     * telephony idle. Camera reset and keyguard setup happen before the telephony check, so they
     * run even when it fails. The full wake lock is taken only on success and is released by
     * fExitCallMode.
     */
    public boolean fReadyForGoInCall(){
        if(mCallState != 0){
            Log.e("^^^^^^fReadyForGoInCall::Not Ready");
            return false;
        }

        if(!WeldaBexVoipIF.fIsWeldaBexServiceReady()){
            Log.e("^^^^^^fReadyForGoInCall::Not Ready");
            return false;
        }

        WeldaBexManager.getInstance().resetCameraFromPreferences();

        Context context = mContext.getApplicationContext();
        ManageKeyguard.initialize(context);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean callStateIdle = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);

        if(!callStateIdle){
            Log.e("^^^^^^fReadyForGoInCall::Not Ready");
            return false;
        }

        ManageWakeLock.acquireFull(context);
        return true;
    }

    /**
     * Sends the rejection type plus the current date as plain chat text, with no state listener,
     * so a failed send is not stored for resending. It then declines the pending video update on
     * the current call.
     */
    public static boolean fRejectTheVideoCallInvite(String calleeName){
        if(!WeldaBexService.isReady()){Log.e("fRejectTheVideoCallInvite called when WeldaBexService not ready");return false;}

        if(calleeName == null){return false;}

        String strOutput = ChatMessage.MSGTYPE_VIDEO_CALL_REJECTED + Database.callLog_dateToUTCString(new Date());
        WeldaBexCore lc = WeldaBexManager.getLc();
        WeldaBexChatRoom chatRoom = lc.createChatRoom(calleeName);
        chatRoom.sendMessage(strOutput);

        fAcceptVideoCallRequest(false);
        return true;
    }

    /**
     * Same camera and bandwidth reset as fExitCallMode, but it leaves the wake lock held.
     */
    public static void fResetBandwidthAndCameraAfterVideoCall(){
        BandwidthManager.getInstance().setUserRestriction(false);
        WeldaBexManager.getInstance().resetCameraFromPreferences();
    }

    /**
     * Does nothing when the manager has not been created yet, so it can be called before the
     * service starts.
     */
    public static void fRouteAudioToReceiver(){
        if(WeldaBexManager.isInstanciated()){
            WeldaBexManager.getInstance().routeAudioToReceiver();
        }
    }

    public static void fRouteAudioToSpeaker(){
        if(WeldaBexManager.isInstanciated()){
            WeldaBexManager.getInstance().routeAudioToSpeaker();
        }
    }

    /**
     * Validates the message, then sends it either through the web server (group chat) or as core
     * chat text (one-to-one). Without login or connectivity, the message is marked unsendable in
     * the database and false is returned. On the one-to-one path, the delivery state later arrives
     * at WTSendChatMessageCBListener, which updates the row.
     */
    public boolean fSendChatMessage(ChatMessage msg){
        if(!WeldaBexService.isReady()){Log.e("fSendChatMessage called when WeldaBexService not ready");return false;}

        if(msg.chatUserName == null || msg.msgType == null || msg.messageContent == null){
            Log.e("chatUserName/msgType/messageContent cannot be null in fSendChatMessage, do nothing");
            return false;
        }
        if(msg.chatUserName.length() < 1 || msg.msgType.length() < 1){
            Log.e("chatUserName/msgType is not correct in fSendChatMessage, do nothing");
            return false;
        }

        Log.e("fSentChatMessage:" + msg.messageContent + " to:" + msg.chatUserName);

        // Only these content types may go through this path; receipts and notices use their own
        // methods with the receipt listener.
        if(	msg.msgType.equals(ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_PIC_VOICE) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_ENCRIPTED_TXT_MESSAGE) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_LOCATION) == false &&

            msg.msgType.equals(ChatMessage.MSGTYPE_MULTIMEDIA_STAMP) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_MULTIMEDIA_PHOTO) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_MULTIMEDIA_VOICE_NOTE) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_MULTIMEDIA_VIDEO_NOTE) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_MULTIMEDIA_VCF) == false &&

            msg.msgType.equals(ChatMessage.MSGTYPE_THIRDPARTY_MSG) == false &&
            msg.msgType.equals(ChatMessage.MSGTYPE_GROUPCHAT_JOIN_REQUEST) == false){
            Log.e("fSendChatMessage", "not support usage of fSendChatMessage, do nothing");
            return false;
        }

        boolean isHavingNetworkErr = false;
        if(!fHasLoginToServer() ||
           !NetworkManager.isConnected){
            isHavingNetworkErr = true;
        }

        Database dbHelper = new Database(mContext);
        dbHelper.open();

        boolean rlt = false;
        if(!isHavingNetworkErr){
            String strOutput = "";
            if(msg.isGroupChatMessage == true){//group chat
                int retv = WeldaBexWebServerIF.getInstance(mContext).fGroupChat_SendMessage(msg.chatUserName, msg);
                // The web server call reports success with 0; any other value marks the message
                // not sent in the database.
                if(retv == 0){
                    rlt = true;
                }else{
                    msg.sentStatus = ChatMessage.SENTSTATUS_NOTSENT;
                    dbHelper.setChatMessageCannotSent(msg);
                    rlt = false;
                }
            }else{
                // Example: type "T", date D, key "k1", content "hi" gives "T" + D + "|{k1}{}hi",
                // the layout getChatMessageFromStrOut reads back.
                strOutput = msg.msgType + msg.sentDate + "|{" +msg.uniqueKey + "}" + "{}" + msg.messageContent;

                WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();

                WeldaBexChatRoom chatRoom = null;
                if(lc != null){
                    chatRoom = lc.createChatRoom(msg.chatUserName);
                }

                boolean isNetworkReachable = false;
                if(lc != null){
                    isNetworkReachable = lc.isNetworkReachable();
                }

                // When the core is gone or reports the network unreachable, false is returned
                // without touching the database, unlike the network-error branch.
                if(chatRoom != null && isNetworkReachable == true){
                    WeldaBexChatMessage wtChatMessage = chatRoom.createWeldaBexChatMessage(strOutput);
                    chatRoom.sendMessage(wtChatMessage, mSendChatMessageCBListener);
                    rlt = true;
                }else{
                    rlt = false;
                }

            }
        }else{
            dbHelper.setChatMessageCannotSent(msg);
        }

        return rlt;
    }

    public static final void fSetCallProcessDelegate(WeldaBexUICallProcessDelegate oCallProcessDelegate) {callProcessDelegate = oCallProcessDelegate;}
    public static final void fSetChatMessageDelegate(WeldaBexUIChatMessageDelegate ochatMessageDelegate) {chatMessageDelegate = ochatMessageDelegate;}

    public static void fSetLoginToServer(boolean flag)
    {
        mIsRegistered = flag;
    }

    public static void fSetMainActivity(Class<?> cls)
    {
        WeldaBexService.mainActivity = cls;
    }

    /**
     * Stored statically; fEnterIncallModeIfCallPending skips its display calls while this is null.
     */
    public static final void fSetMakeCallDelegate(WeldaBexUIMakeCallDelegate oMakeCallDelegate) {
        makeCallDelegate = oMakeCallDelegate;
    }

    public static final void fSetNotificationDelegate(WeldaBexNotificationDelegate oNotificationDelegate) {
        notificationDelegate = oNotificationDelegate;
    }

    public static void fSetVideoCallLaunched(boolean flag)
    {
        mIsVideoCallLaunched = flag;
    }

    /**
     * Synchronized on the class, so start and stop for the proximity sensor never run at the same
     * time.
     */
    public static synchronized void fStartProximitySensorForActivity(Activity activity) {
        WeldaBexManager.startProximitySensorForActivity(activity);
    }

    /**
     * Returns the manager's result for adding video to the current call, or false when the service
     * is not ready.
     */
    public static boolean fStartVideoCallInvite() {
        if (!WeldaBexService.isReady()) {
            Log.e("fStartVideoCallInvite called when WeldaBexService not ready");
            return false;
        }

        return WeldaBexManager.getInstance().addVideo();
    }

    public static boolean fStopVideoCall() {
        return WeldaBexManager.getInstance().removeVideo();
    }

    /**
     * Initialises the preference manager, seeds a default domain preference only when none is
     * stored, then starts WeldaBexService. Android delivers a start request to an already running
     * service instead of creating a second one.
     */
    public void fStartWeldaBexService() {
        WeldaBexPreferenceManager.getInstance(mContext);

        String myDomain = mPref.getString("domain_preference", null);
        if (myDomain == null) {
            SharedPreferences.Editor e = mPref.edit();
            e.putString("domain_preference", "dev01.example");
            e.commit();
        }

        // Start service if not already running
        mContext.startService(new Intent(Intent.ACTION_MAIN).setClass(mContext, WeldaBexService.class));
    }

    public void fStopWeldaBexService() {
        WeldaBexPreferenceManager.getInstance(mContext);

        mContext.stopService(new Intent(Intent.ACTION_MAIN).setClass(mContext, WeldaBexService.class));
    }

    public static synchronized void fStopProximitySensorForActivity(Activity activity) {
        WeldaBexManager.stopProximitySensorForActivity(activity);
    }

    /**
     * Ends every call, but only when the core reports being in a call.
     */
    public static void fTerminateCall(boolean bTerminateAllCalls) {
        if (!WeldaBexService.isReady()) {
            Log.e("fTerminateCall called when WeldaBexService not ready");
            return;
        }

        WeldaBexCore lc = WeldaBexManager.getLc();
        if(lc.isIncall()) {
            lc.terminateAllCalls();
        }
    }

    /**
     * Converts the display orientation with VideoWindowImpl.rotationToAngle and pushes the angle
     * to the core only when it changes. For example, a stored 0 and a new 90 sends 90 once, and
     * repeat calls at 90 do nothing. The stored value updates even without a core, so that angle
     * is not sent later.
     */
    public static void fVideoCall_AutoAdjustVideoRotation(final Activity activity) {
        int rot = VideoWindowImpl.rotationToAngle(
            activity.getWindowManager().getDefaultDisplay().getOrientation()
        );
        if( rot != mPreviousDeviceRotation) {
            Log.e("New device rotation: ", rot);
            WeldaBexCore lc = WeldaBexManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.setDeviceRotation(rot);
            }
            mPreviousDeviceRotation = rot;
        }
    }

    /**
     * Hands the preview surface object to the core unchanged; nothing is done when the service is
     * not ready.
     */
    public static void fVideoCall_SetCapturePreviewVideoWindow(Object w) {
        if (!WeldaBexService.isReady()) {
            Log.e("fVideoCall_SetCapturePreviewVideoWindow called when WeldaBexService not ready");
            return;
        }

        WeldaBexManager.getLc().setPreviewWindow(w);
    }

    public static void fVideoCall_SetVideoWindow(Object w) {
        if (!WeldaBexService.isReady()) {
            Log.e("fVideoCall_SetVideoWindow called when WeldaBexService not ready");
            return;
        }

        WeldaBexManager.getLc().setVideoWindow(w);
    }

    /**
     * Cycles through the cameras by index, e.g. with two cameras the current id 1 becomes (1 + 1)
     * % 2 = 0. CallManager is then asked to update the call so it uses the new device.
     */
    public static void fVideoCall_SwitchCaptureCamera() {
        if (!WeldaBexService.isReady()) {
            Log.e("fVideoCall_SwitchCaptureCamera called when WeldaBexService not ready");
            return;
        }

        int id = WeldaBexManager.getLc().getVideoDevice();
        id = (id + 1) % CameraConfiguration.retrieveCameras().length;

        WeldaBexManager.getLc().setVideoDevice(id);
        CallManager.getInstance().updateCall();
    }

    public static void fDisableRingingInSDK(boolean flag)
    {
        WeldaBexManager.disableRinging(flag);
    }

    /**
     * Reads the active network from ConnectivityManager and copies the result both to
     * NetworkManager.isConnected and to the core's reachability flag. fSendChatMessage and
     * fIsNetworkReachable depend on that flag.
     */
    public void fBecomeActive(){
        if(!WeldaBexService.isReady()){Log.e("fBecomeActive called when WeldaBexService not ready");return;}

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()){
            Log.e("fBecomeActive:","Network connection gained!!");

            NetworkManager.isConnected = true;
            WeldaBexManager.getLc().setNetworkReachable(true);
        }else{
            NetworkManager.isConnected = false;
            Log.e("fBecomeActive:","Network connection lost!!");

            WeldaBexManager.getLc().setNetworkReachable(false);
        }
    }

    /**
     * Plays the tone through the manager, which receives the content resolver; nothing happens
     * unless both the service and the core are ready.
     */
    public void fPlayDTMF(char dtmf){
        if(!WeldaBexVoipIF.fIsWeldaBexServiceReady()){return;}

        WeldaBexManager.getInstance().playDtmf(mContext.getContentResolver(), dtmf);
    }

    public static void fStopDTMF() {
        if(!WeldaBexVoipIF.fIsWeldaBexServiceReady()){return;}

        WeldaBexCore lc = WeldaBexManager.getLc();
        lc.stopDtmf();
    }

    /**
     * Accepts "tcp", "udp" or "tls" in any letter case and stores the matching transport
     * preference value. Anything else, including null, leaves the preferences unchanged, and
     * commit writes synchronously.
     */
    public void fSetTransportMethod(String method) {
        if (method == null) {return;}

        if (method.equalsIgnoreCase("tcp") == true || method.equalsIgnoreCase("udp") == true || method.equalsIgnoreCase("tls") == true) {
            SharedPreferences.Editor e = mPref.edit();
            if (method.equalsIgnoreCase("tcp")) {
                e.putString("pref_transport_key", "pref_transport_tcp_key");
            } else if (method.equalsIgnoreCase("udp")) {
                e.putString("pref_transport_key", "pref_transport_udp_key");
            }else if (method.equalsIgnoreCase("tls")) {
                e.putString("pref_transport_key", "pref_transport_tls_key");
            }
            e.commit();
        }
    }
}
