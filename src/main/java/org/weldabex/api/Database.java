/*
 * Wraps one SQLite database that all instances share; open() must run before any other instance
 * method, since each of them uses the handle it sets. Outgoing chat rows are updated by uniqueKey
 * or by primaryKey as sending goes on. Static helpers convert dates to and from the fixed text
 * forms kept in sentDate and startDate, using a new formatter on every call.
 */
package org.weldabex.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The SDK's SQLite store: chat messages, call logs, unsent receipts and buddies. */
public class Database {
    private static final String DATABASE_NAME = "weldabex.db";
    private static final String CHAT_MESSAGE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String OLD_CHAT_MESSAGE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String CALL_LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Shared by every Database instance, so they all work through one connection.
     */
    private static Helper sHelper;
    private final Context mContext;
    private SQLiteDatabase mDb;

    /**
     * Version 1; the tables are created only when the database file is first made.
     */
    private static class Helper extends SQLiteOpenHelper {
        private final Context context;

        Helper(Context context) {
            super(context, DATABASE_NAME, null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE chatmessages (primaryKey INTEGER PRIMARY KEY AUTOINCREMENT, chatUserName TEXT, "
                    + "displayName TEXT, ioType TEXT, sentStatus TEXT, readCount INTEGER, msgType TEXT, sentDate TEXT, "
                    + "uniqueKey TEXT, messageContent TEXT, isGroupChatMessage INTEGER, groupChatSenderID TEXT)");
            db.execSQL("CREATE TABLE calllogs (id INTEGER PRIMARY KEY AUTOINCREMENT, startDate TEXT, direction TEXT, "
                    + "contact TEXT, displayName TEXT, duration INTEGER, quality INTEGER, status INTEGER)");
            db.execSQL("CREATE TABLE unsentreceipts (id INTEGER PRIMARY KEY AUTOINCREMENT, chatUserName TEXT, "
                    + "msgType TEXT, messageContent TEXT)");
            db.execSQL("CREATE TABLE buddies (uid TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public Database(Context context) {
        mContext = context.getApplicationContext();
    }

    public Database open() {
        synchronized (Database.class) {
            // A helper built for a different application context is closed and replaced; otherwise
            // every instance reuses it.
            if (sHelper == null || sHelper.context != mContext) {
                if (sHelper != null) {
                    sHelper.close();
                }
                sHelper = new Helper(mContext);
            }
            // Instances opened from the same helper get the same database handle.
            mDb = sHelper.getWritableDatabase();
        }
        return this;
    }

    /** Returns the new row's primary key. */
    public int storeNewChatMessage(ChatMessage msg) {
        ContentValues v = new ContentValues();
        v.put("chatUserName", msg.chatUserName);
        v.put("displayName", msg.displayName);
        v.put("ioType", msg.ioType);
        v.put("sentStatus", msg.sentStatus);
        v.put("readCount", msg.readCount);
        v.put("msgType", msg.msgType);
        v.put("sentDate", msg.sentDate);
        v.put("uniqueKey", msg.uniqueKey);
        v.put("messageContent", msg.messageContent);
        // The boolean lands in an INTEGER column.
        v.put("isGroupChatMessage", msg.isGroupChatMessage);
        v.put("groupChatSenderID", msg.groupChatSenderID);
        // SQLiteDatabase.insert returns -1 when no row was inserted, and that value is returned
        // unchanged.
        return (int) mDb.insert("chatmessages", null, v);
    }

    public boolean isChatMessageInDB(ChatMessage msg) {
        // A row counts as present only when both the key and the contact match, so the same key
        // under two contacts means two messages.
        return DatabaseUtils.queryNumEntries(mDb, "chatmessages", "uniqueKey = ? AND chatUserName = ?",
                new String[] { msg.uniqueKey, msg.chatUserName }) > 0;
    }

    public void setChatMessageInProgress(ChatMessage msg) {
        setSentStatus(msg.uniqueKey, ChatMessage.SENTSTATUS_IN_PROCESS);
    }

    public void setChatMessageSent(ChatMessage msg) {
        setSentStatus(msg.uniqueKey, ChatMessage.SENTSTATUS_SENT);
    }

    public void setChatMessageCannotSent(ChatMessage msg) {
        setSentStatus(msg.uniqueKey, ChatMessage.SENTSTATUS_NOTSENT);
    }

    /**
     * Changes every outgoing row with this key across all contacts; incoming rows with the same
     * key keep their status.
     */
    private void setSentStatus(String uniqueKey, String status) {
        ContentValues v = new ContentValues();
        v.put("sentStatus", status);
        mDb.update("chatmessages", v, "uniqueKey = ? AND ioType = ?", new String[] { uniqueKey, ChatMessage.IOTYPE_OUTPUT });
    }

    public void setChatMessageReachedContact(ChatMessage msg) {
        ContentValues v = new ContentValues();
        v.put("sentStatus", ChatMessage.SENTSTATUS_REACHED_CONTACT);
        // Matches by primaryKey, so msg must carry the key returned by storeNewChatMessage. With
        // the default 0 no row changes, because AUTOINCREMENT keys start at 1.
        mDb.update("chatmessages", v, "primaryKey = ?", new String[] { String.valueOf(msg.primaryKey) });
    }

    public void setChatMessageReadedByContact(String uniqueKey, String contact) {
        ContentValues v = new ContentValues();
        v.put("sentStatus", ChatMessage.SENTSTATUS_READED_BY_CONTACT);
        // Unlike the status setters above, this one also requires the contact to match.
        mDb.update("chatmessages", v, "uniqueKey = ? AND ioType = ? AND chatUserName = ?",
                new String[] { uniqueKey, ChatMessage.IOTYPE_OUTPUT, contact });
    }

    /** A group message counts the members who read it. */
    public void setChatMessageReadedByGroupMember(String uniqueKey, String member) {
        // The increment happens inside SQL, so each call adds exactly one to every outgoing row
        // with this key.
        mDb.execSQL("UPDATE chatmessages SET readCount = readCount + 1 WHERE uniqueKey = ? AND ioType = ?",
                new String[] { uniqueKey, ChatMessage.IOTYPE_OUTPUT });
    }

    public void storeUnsentReceipt(ChatMessage msg) {
        // Deleting rows with the same chatUserName, msgType and messageContent first keeps at most
        // one row per receipt, however often it is stored.
        deleteUnsentReceipt(msg);
        ContentValues v = new ContentValues();
        v.put("chatUserName", msg.chatUserName);
        v.put("msgType", msg.msgType);
        v.put("messageContent", msg.messageContent);
        mDb.insert("unsentreceipts", null, v);
    }

    public void deleteUnsentReceipt(ChatMessage msg) {
        mDb.delete("unsentreceipts", "chatUserName = ? AND msgType = ? AND messageContent = ?",
                new String[] { msg.chatUserName, msg.msgType, msg.messageContent });
    }

    public void storeNewCallLog(CallLog callLog) {
        ContentValues v = new ContentValues();
        v.put("startDate", callLog.startDate);
        v.put("direction", callLog.direction);
        v.put("contact", callLog.contact);
        v.put("displayName", callLog.displayName);
        v.put("duration", callLog.duration);
        v.put("quality", callLog.quality);
        v.put("status", callLog.status);
        mDb.insert("calllogs", null, v);
    }

    public void deleteBuddyByUID(String uid) {
        // Deleting a uid that is not present changes nothing.
        mDb.delete("buddies", "uid = ?", new String[] { uid });
    }

    /** 23 characters, UTC: "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String chatMessage_dateToUTCString(Date date) {
        // The time is written in UTC: a device clock showing 09:30 in a zone two hours ahead of
        // UTC is written with hour 07.
        return format(CHAT_MESSAGE_DATE_FORMAT, true).format(date);
    }

    /** Old senders wrote "yyyy-MM-dd HH:mm:ss" in their local time. */
    public static Date chatMessage_UTCStringToDate_oldversion(String date) {
        // No time zone is set, so the text is read in the device's default zone; the result is
        // null when the text does not parse.
        return parse(format(OLD_CHAT_MESSAGE_DATE_FORMAT, false), date);
    }

    /** The digits of the sent date. */
    public static String chatMessageSentDateToUniqueKey(String sentDate) {
        // Strips every non-digit. The 23-character form leaves 17 digits in year-to-millisecond
        // order, so keys sort like the dates they came from.
        return sentDate.replaceAll("\\D", "");
    }

    /** UTC: "yyyy-MM-dd HH:mm:ss". */
    public static String callLog_dateToUTCString(Date date) {
        return format(CALL_LOG_DATE_FORMAT, true).format(date);
    }

    /**
     * Reads the text as UTC and returns null when it does not fit the pattern.
     */
    public static Date callLog_UTCStringToDate(String date) {
        return parse(format(CALL_LOG_DATE_FORMAT, true), date);
    }

    /** Missed-call notices carry no '|' and come here: they are in callLog_dateToUTCString's form. */
    public static Date callLog_UTCStringToDate_oldversion(String date) {
        // Delegates, so a null result here also means the text did not parse.
        return callLog_UTCStringToDate(date);
    }

    /**
     * A new formatter is made for every call, since SimpleDateFormat keeps mutable state;
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    private static SimpleDateFormat format(String pattern, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        if (utc) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return f;
    }

    private static Date parse(SimpleDateFormat f, String date) {
        try {
            return f.parse(date);
        } catch (ParseException e) {
            // Parse errors become null, so callers must check the result.
            return null;
        }
    }
}
