/*
 * Stores a group AI reply as an "ai_json" message under a fixed id and closes its reply turn in a
 * single repository call, guarded by the turn's lease token.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

/**
 * Holds all inputs up front, so a caller can build it once and run it later with a bare invoke().
 */
internal class CompleteGroupReplyTurn(
    private val viewModel: GroupChatViewModel,
    private val replyTurnId: String,
    private val replyLeaseToken: String,
    private val aiMsgId: Long,
    private val groupSessionId: String,
    private val groupName: String,
    private val storedContent: String,
    private val mode: String
) {
    suspend operator fun invoke() {
        val aiMsg = ChatMessage(aiMsgId, groupSessionId, "", groupName, storedContent, "ai_json", mode)
        val completed = viewModel.repository.sendReplyAndCompleteTurn(groupSessionId, aiMsg, replyTurnId, replyLeaseToken, System.currentTimeMillis())
        // A false result means the turn lease no longer holds; this throws IllegalStateException.
        check(completed) { "reply turn lease lost" }
    }
}
