package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

private class CompleteReplyTurn(
    private val viewModel: GroupChatViewModel,
    private val replyTurnId: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val replyLeaseToken: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val aiMsgId: Long,
    private val groupSessionId: String,
    private val groupName: String,
    private val storedContent: String,
    private val mode: String
) {
    suspend operator fun invoke() {
        val aiMsg = ChatMessage(aiMsgId, groupSessionId, null, groupName, storedContent, "ai_json", mode)
        // Turn id and lease token are read from the shared refs at call time, so updates made
        // after construction are used.
        val replyCount = viewModel.repository.sendReplyAndCompleteTurn(groupSessionId, aiMsg, replyTurnId.element, replyLeaseToken.element, System.currentTimeMillis())
        // A false result means the turn lease no longer holds; this throws IllegalStateException.
        check(replyCount) { "reply turn lease lost" }
    }
}
