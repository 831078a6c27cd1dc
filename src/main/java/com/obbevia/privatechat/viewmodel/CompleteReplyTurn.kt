/*
 * Stores an AI reply built from the parsed offline-mode response and closes its reply turn in one
 * repository call, then notifies about the stored message.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.notification.OperatorMessageNotifier
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.OfflineModeResponse

internal suspend fun ChatViewModel.completeReplyTurn(
        session: ChatSession,
        aiMsgId: Long,
        rawJson: String,
        mode: String,
        parsed: OfflineModeResponse,
        replyTurnId: String,
        replyLeaseToken: String
    ) {
    // The raw JSON becomes the content, and the parsed state is stored as the activity.
    val aiMsg = ChatMessage(
        id = aiMsgId, sessionId = session.id, senderName = session.operatorName,
        content = rawJson, type = "ai_json", mode = mode,
        emotion = parsed.emotion, activity = parsed.state, location = parsed.location
    )
    val completed = repository.sendReplyAndCompleteTurn(session.id, aiMsg, replyTurnId, replyLeaseToken, System.currentTimeMillis())
    // A false result is treated as a lost lease and thrown, so the notifier below is skipped.
    if (!completed) {
        throw IllegalStateException("reply turn lease lost")
    }
    OperatorMessageNotifier.onMessageStored(session.operatorId, session.operatorName, rawJson)
}
