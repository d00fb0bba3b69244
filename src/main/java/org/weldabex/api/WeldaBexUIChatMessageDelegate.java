/*
 * Callbacks for chat traffic: received and sent messages, state updates by uniqueKey, read
 * receipts by uniqueKey, reached receipts by primaryKey, and missed-call notices with a parsed
 * date.
 */
package org.weldabex.api;

import java.util.Date;

import org.weldabex.core.WeldaBexChatMessageState;

/** Implemented by the app: chat messages, receipts and missed calls. */
public interface WeldaBexUIChatMessageDelegate {
    void getChatMessage(ChatMessage msg);
    void sentChatMessage(ChatMessage msg);
    void sendChatMessageUpdate(String uniqueKey, WeldaBexChatMessageState state);
    void getChatMessage_ReadedReceipt(String uniqueKey, String from);
    void getChatMessage_ReachedReceipt(int primaryKey, String from);
    void getMissedCallNotification(String contact, String displayName, Date date);
}
