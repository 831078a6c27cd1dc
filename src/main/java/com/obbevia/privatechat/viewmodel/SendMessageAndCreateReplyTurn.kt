/*
 * Saves a user message together with a new pending reply turn for its session in one repository
 * call.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.ReplyTurn

internal suspend fun ChatViewModel.sendMessageAndCreateReplyTurn(
        session: ChatSession,
        userMessage: ChatMessage,
        replyTurnId: String,
        hiddenGift: Boolean,
        msgId: Long,
        mode: String,
        now: Long
    ) {
    // The turn is built positionally: the fourth argument is "gift" for a hidden gift and "manual"
    // otherwise, msgId and mode are carried in, and now fills three slots.
    val replyTurn = ReplyTurn(
        replyTurnId,
        session.id,
        "private",
        if (hiddenGift) "gift" else "manual",
        msgId,
        "",
        mode,
        "pending",
        0,
        now,
        "",
        0L,
        null,
        "",
        now,
        now,
        0L
    )
    repository.sendMessageAndCreateReplyTurn(session.id, userMessage, replyTurn)
}
