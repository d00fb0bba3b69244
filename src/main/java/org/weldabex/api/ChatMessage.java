/*
 * A mutable message record. The constructor stamps it with the current UTC time and a key derived
 * from that time, Database stores and updates it, and toBundle copies every field under the
 * field's own name. The constant groups list the values used for msgType, ioType and sentStatus.
 */
package org.weldabex.api;

import android.os.Bundle;

import java.util.Date;

/** A chat message as the app and the store see it. The wire text starts with msgType. */
public class ChatMessage {
    /**
     * Each msgType code is a single character and case matters: "r" and "R" are different types.
     */
    public final static String MSGTYPE_NORMAL_TXT_MESSAGE = "0";
    public final static String MSGTYPE_PIC_VOICE = "1";
    public final static String MSGTYPE_ENCRIPTED_TXT_MESSAGE = "2";
    public final static String MSGTYPE_LOCATION = "3";
    public final static String MSGTYPE_MULTIMEDIA_STAMP = "4";
    public final static String MSGTYPE_MULTIMEDIA_PHOTO = "5";
    public final static String MSGTYPE_MULTIMEDIA_VOICE_NOTE = "6";
    public final static String MSGTYPE_MULTIMEDIA_VIDEO_NOTE = "7";
    public final static String MSGTYPE_MULTIMEDIA_VCF = "8";
    public final static String MSGTYPE_THIRDPARTY_MSG = "9";
    public final static String MSGTYPE_OFFICIAL_ACCOUNT_MSG = "a";
    public final static String MSGTYPE_GROUPCHAT_JOIN_REQUEST = "j";
    public final static String MSGTYPE_GROUPCHAT_SOMEONE_JOIN_ROOM = "k";
    public final static String MSGTYPE_GROUPCHAT_SOMEONE_QUIT_ROOM = "q";
    public final static String MSGTYPE_SENT_MSG_RECEIPT = "r";
    public final static String MSGTYPE_SENT_MSG_READED_RECEIPT = "R";
    public final static String MSGTYPE_CALLEE_GETBACK_ONLINE = "B";
    public final static String MSGTYPE_GET_MISSED_CALL = "M";
    public final static String MSGTYPE_FORCE_TO_TEMINATE_CALL = "T";
    public final static String MSGTYPE_NORMAL_CALL_REJECTED = "C";
    public final static String MSGTYPE_VIDEO_CALL_REQUEST = "V";
    public final static String MSGTYPE_VIDEO_CALL_REJECTED = "W";
    public final static String MSGTYPE_BUDDYLIST_INCREASED = "+";
    public final static String MSGTYPE_BUDDYLIST_DECREASED = "-";
    public final static String MSGTYPE_ACTIVE_APP_TYPE_CHANGED = "A";
    public final static String MSGTYPE_OUTGOING_MSG = "O";
    public final static String MSGTYPE_MOMENT = "N";

    /**
     * Database's status updates only change rows whose ioType is IOTYPE_OUTPUT.
     */
    public final static String IOTYPE_OUTPUT = "out";
    public final static String IOTYPE_INPUT_UNREAD = "in_unread";

    /**
     * Progress of an outgoing message. Database sets in_process, sent or not_sent by uniqueKey,
     * reached by primaryKey, and read by uniqueKey together with the contact.
     */
    public final static String SENTSTATUS_IN_PROCESS = "in_process";
    public final static String SENTSTATUS_SENT = "sent";
    public final static String SENTSTATUS_NOTSENT = "not_sent";
    public final static String SENTSTATUS_REACHED_CONTACT = "reached";
    public final static String SENTSTATUS_READED_BY_CONTACT = "read";

    /**
     * Zero until set. storeNewChatMessage returns the generated row key, and
     * setChatMessageReachedContact needs that key here.
     */
    public int primaryKey;
    public String chatUserName;
    public String displayName;
    public String ioType;
    public String sentStatus;
    /**
     * Raised by one for each group read receipt.
     */
    public int readCount;
    public String msgType;
    public String sentDate;
    public String uniqueKey;
    public String messageContent;
    public boolean isGroupChatMessage;
    public String groupChatSenderID;

    /** A new message is dated now and keyed by that date. */
    public ChatMessage() {
        sentDate = Database.chatMessage_dateToUTCString(new Date());
        // Both values come from the same Date, so the key matches the stored sentDate unless
        // either field is reassigned later.
        uniqueKey = Database.chatMessageSentDateToUniqueKey(sentDate);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("primaryKey", primaryKey);
        b.putString("chatUserName", chatUserName);
        b.putString("displayName", displayName);
        b.putString("ioType", ioType);
        b.putString("sentStatus", sentStatus);
        b.putInt("readCount", readCount);
        b.putString("msgType", msgType);
        b.putString("sentDate", sentDate);
        b.putString("uniqueKey", uniqueKey);
        b.putString("messageContent", messageContent);
        b.putBoolean("isGroupChatMessage", isGroupChatMessage);
        b.putString("groupChatSenderID", groupChatSenderID);
        return b;
    }
}
