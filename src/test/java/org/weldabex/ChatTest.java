/*
 * Checks chat in both directions. Messages the app stores are sent through the SDK, and wire text
 * from bob is parsed, stored once and passed to the delegates. The tests also cover receipts and
 * their resend queue, missed-call notices, group chat through a local server, and one-letter
 * server notices. Results are read from bob's received texts, the recorded events, the broadcasts,
 * and rows in the SDK's database.
 */
package org.weldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.weldabex.api.CallLog;
import org.weldabex.api.ChatMessage;
import org.weldabex.api.Database;
import org.weldabex.api.WeldaBexVoipIF;
import org.weldabex.server.GroupChatServer;

/** Chat, receipts, missed calls, group chat and server notices. */
public class ChatTest extends SdkTestCase {

	/** A message the app stores first, as it does before sending. */
	private ChatMessage stored(String to, String type, String content) {
		return stored(new ChatMessage(), to, type, content);
	}

	/**
	 * Lets a caller preset fields such as uniqueKey before storing. The returned object is the one
	 * stored, so later lookups by its uniqueKey find its row.
	 */
	private ChatMessage stored(ChatMessage msg, String to, String type, String content) {
		msg.chatUserName = to;
		msg.msgType = type;
		msg.messageContent = content;
		msg.ioType = ChatMessage.IOTYPE_OUTPUT;
		new Database(app).open().storeNewChatMessage(msg);
		return msg;
	}

	/**
	 * The sentStatus of the message's row, looked up by uniqueKey.
	 */
	private String status(ChatMessage msg) {
		return query("SELECT sentStatus FROM chatmessages WHERE uniqueKey = ?", msg.uniqueKey);
	}

	/**
	 * True when any broadcast sent so far carries the action.
	 */
	private boolean broadcast(String action) {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		return intents.stream().anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void sentMessageReachesThePeerAndIsMarkedSent() {
		ChatMessage msg = new ChatMessage();
		msg.uniqueKey = "app-chosen-key";
		// The preset key is kept and sent. The wire text is the type (here 0), the sent date, a
		// bar, the key in braces, an empty group field in braces, and then the content.
		msg = stored(msg, "bob", ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE, "hi");
		assertTrue(sdk.fSendChatMessage(msg));
		assertEquals("0" + msg.sentDate + "|{" + msg.uniqueKey + "}{}hi", bob.texts.get(0));
		assertEquals(ChatMessage.SENTSTATUS_SENT, status(msg));
		assertTrue(told("sendChatMessageUpdate " + msg.uniqueKey + " InProgress"));
		assertTrue(told("sendChatMessageUpdate " + msg.uniqueKey + " Delivered"));
	}

	@Test
	public void messageThatCannotGoIsStoredAsNotSent() {
		ChatMessage toCarol = stored("carol", ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE, "anyone?");
		// Sending to carol, who has no core, still returns true, but the row ends up NOTSENT.
		assertTrue(sdk.fSendChatMessage(toCarol));
		assertEquals(ChatMessage.SENTSTATUS_NOTSENT, status(toCarol));

		// A type that is not chat is refused outright.
		assertFalse(sdk.fSendChatMessage(stored("bob", ChatMessage.MSGTYPE_MOMENT, "not a chat")));

		// Once offline is picked up by fBecomeActive, sending returns false, marks the row
		// NOTSENT, and nothing reaches bob.
		setNetworkConnected(false);
		sdk.fBecomeActive();
		ChatMessage offline = stored("bob", ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE, "later");
		assertFalse(sdk.fSendChatMessage(offline));
		assertEquals(ChatMessage.SENTSTATUS_NOTSENT, status(offline));
		assertTrue(bob.texts.isEmpty());
	}

	@Test
	public void receivedMessageIsStoredOnceAndHandedToTheApp() {
		// Key k1 arrives three times, the last time with different content. Only the first copy is
		// handed over and stored. told() matches by prefix, so it is the negative check on hello
		// again that shows the later copies were dropped.
		String text = "0" + Database.chatMessage_dateToUTCString(new Date()) + "|{k1}{}hello";
		bob.send("alice", text);
		bob.send("alice", text);
		bob.send("alice", text.replace("hello", "hello again"));
		assertTrue(told("getChatMessage hello"));
		assertFalse(told("getChatMessage hello again"));
		assertTrue(broadcast("org.wowtalkbiz.intent.incomemessage"));
		assertEquals("1", query("SELECT count(*) FROM chatmessages WHERE uniqueKey = 'k1' AND chatUserName = 'bob'"));
	}

	@Test
	public void groupSenderAndOldFormatAreParsed() {
		// A name in the second pair of braces marks a group message and is stored as its sender.
		bob.send("alice", "0" + Database.chatMessage_dateToUTCString(new Date()) + "|{k2}{carol}hi all");
		assertEquals("carol", query("SELECT groupChatSenderID FROM chatmessages WHERE uniqueKey = 'k2' AND isGroupChatMessage = 1"));

		// The old format has no bar and a shorter date. The stored date is the same moment written
		// in the current format.
		bob.send("alice", "02026-01-02 03:04:05{k3}old hello");
		Date sent = Database.chatMessage_UTCStringToDate_oldversion("2026-01-02 03:04:05");
		assertEquals(Database.chatMessage_dateToUTCString(sent) + " old hello",
				query("SELECT sentDate || ' ' || messageContent FROM chatmessages WHERE uniqueKey = 'k3'"));
	}

	@Test
	public void receiptsAreSentAndReadReceiptsMarkTheMessage() {
		// The read, group-read and received receipts go out, in call order, as R plus the key, R
		// plus the group in braces plus the key, and r plus the key.
		assertTrue(sdk.fNotifyMessageRead("bob", "k4"));
		assertTrue(sdk.fNotifyMessageReadInGroupChat("g1", "bob", "k4"));
		assertTrue(sdk.fNotifyMessageReceived("bob", "k4"));
		assertEquals(List.of("Rk4", "R{g1}k4", "rk4"), bob.texts);

		ChatMessage msg = stored("bob", ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE, "read me");
		// A read receipt from bob marks the matching row READED_BY_CONTACT. The group form instead
		// raises readCount, here to 1, and names the group to the delegate.
		bob.send("alice", "R" + msg.uniqueKey);
		assertEquals(ChatMessage.SENTSTATUS_READED_BY_CONTACT, status(msg));
		assertTrue(told("getChatMessage_ReadedReceipt " + msg.uniqueKey + " bob"));

		bob.send("alice", "R{g1}" + msg.uniqueKey);
		assertEquals("1", query("SELECT readCount FROM chatmessages WHERE uniqueKey = ?", msg.uniqueKey));
		assertTrue(told("getChatMessage_ReadedReceipt " + msg.uniqueKey + " g1"));
	}

	@Test
	public void undeliveredReceiptIsStoredAndResent() {
		// Carol has no core yet, so the receipt is queued in unsentreceipts with its type letter
		// and key. Resending after carol registers delivers it and empties the queue.
		assertTrue(sdk.fNotifyMessageRead("carol", "k5"));
		assertEquals("carol Rk5", query("SELECT chatUserName || ' ' || msgType || messageContent FROM unsentreceipts"));

		Phone carol = new Phone(app, "carol");
		ChatMessage receipt = new ChatMessage();
		receipt.chatUserName = "carol";
		receipt.msgType = ChatMessage.MSGTYPE_SENT_MSG_READED_RECEIPT;
		receipt.messageContent = "k5";
		assertTrue(sdk.fResendUnsentReceipt(receipt));
		assertEquals(List.of("Rk5"), carol.texts);
		assertEquals("0", query("SELECT count(*) FROM unsentreceipts"));
		carol.core.destroy();
	}

	@Test
	public void missedCallNoticeKeepsTheSendersDate() {
		// The notice carries the call's start date unchanged. When bob sends it back, the call log
		// row keeps that date.
		CallLog log = new CallLog();
		log.contact = "bob";
		log.startDate = "2026-12-01 10:20:30";
		assertTrue(sdk.fNotifyCalleeForMissedCall(log));
		assertEquals("M2026-12-01 10:20:30", bob.texts.get(0));

		bob.send("alice", bob.texts.get(0));
		assertEquals(log.startDate, query("SELECT startDate FROM calllogs WHERE contact = 'bob'"));
		assertTrue(told("getMissedCallNotification bob bob " + Database.callLog_UTCStringToDate(log.startDate)));

		// With the chat delegate removed, a missed-call notice still produces a broadcast.
		WeldaBexVoipIF.fSetChatMessageDelegate(null);
		bob.send("alice", "M2026-12-01 11:00:00");
		assertTrue(broadcast("org.wowtalkbiz.intent.missedcall"));
	}

	@Test
	public void groupMessageGoesToTheWebServer() throws Exception {
		// A local group chat server is set as the domain. The group message reaches it with alice
		// as sender, and bob receives nothing.
		GroupChatServer server = new GroupChatServer();
		setPreference("domain_preference", server.address());
		ChatMessage msg = stored("g1", ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE, "hi group");
		msg.isGroupChatMessage = true;
		assertTrue(sdk.fSendChatMessage(msg));
		assertEquals("alice", server.messages("g1").get(0).get("from"));
		assertEquals("hi group", server.messages("g1").get(0).get("content"));

		// Once the server is stopped, sending returns false and the row is NOTSENT.
		server.stop();
		ChatMessage unsent = stored("g1", ChatMessage.MSGTYPE_NORMAL_TXT_MESSAGE, "lost");
		unsent.isGroupChatMessage = true;
		assertFalse(sdk.fSendChatMessage(unsent));
		assertEquals(ChatMessage.SENTSTATUS_NOTSENT, status(unsent));
	}

	@Test
	public void groupInviteIsAJoinRequestWithADatedKey() {
		// The invite is j, then 23 characters of date, a bar, a 17-digit key in braces, two empty
		// pairs of braces, and then the group id.
		assertTrue(sdk.fGroupChat_InviteUser("g42", "bob"));
		assertTrue(bob.texts.get(0), bob.texts.get(0).matches("j[-\\d: .]{23}\\|\\{\\d{17}\\}\\{\\}\\{\\}g42"));
	}

	@Test
	public void serverNoticesReachTheApp() {
		// Opening Database makes sure the tables exist, so bob can be inserted as a buddy
		// directly; the minus notice must then remove him.
		new Database(app).open();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("weldabex.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO buddies (uid) VALUES ('bob')");
		db.close();
		// Each leading character reaches a different delegate method, checked below. The O notice
		// carries JSON for a message to dave; it is stored and reported as sent, with the date's
		// digits, without separators, as its key.
		bob.send("alice", "B");
		bob.send("alice", "W");
		bob.send("alice", "+");
		bob.send("alice", "-");
		bob.send("alice", "A<biz>");
		bob.send("alice", "Nliked your photo");
		bob.send("alice", "O{\"to\":\"dave\",\"displayname\":\"Dave\",\"type\":\"0\",\"date\":\"2026-12-01 10:20:30.456\","
				+ "\"content\":\"from my tablet\",\"is_groupchat\":\"0\"}");
		assertTrue(told("getCalleeBackOnlineMessage bob bob"));
		assertTrue(told("displayVideoCallRejected bob bob"));
		assertTrue(told("getBuddyListIncreaseNotification bob bob"));
		assertTrue(told("getBuddyListDecreaseNotification bob bob"));
		assertEquals("0", query("SELECT count(*) FROM buddies"));
		assertTrue(told("getActiveAppTypeChangeNotification biz"));
		assertTrue(told("getMomentRelateNotificaiton bob liked your photo"));
		assertTrue(told("sentChatMessage from my tablet"));
		assertTrue(broadcast("org.wowtalkbiz.intent.outgomessage"));
		assertEquals("20261201102030456", query("SELECT uniqueKey FROM chatmessages WHERE chatUserName = 'dave'"));
	}
}
