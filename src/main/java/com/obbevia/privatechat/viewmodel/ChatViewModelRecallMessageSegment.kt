/*
 * Recalls one segment of a message by storing the updated content, removing that segment's display
 * event, then rebuilding the session's private context.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

internal suspend fun ChatViewModel.recallMessageSegmentStep(message: ChatMessage, msgId: Long, updated: String, segmentIndex: Int) {
    // Passes the original message's timestamp rather than a new one.
    repository.updateMessageContentAndPreview(
        sessionId = message.sessionId,
        messageId = msgId,
        content = updated,
        timestamp = message.timestamp
    )
    repository.deleteDisplayEvent(messageId = msgId, partIndex = segmentIndex)
    rebuildPrivateContextAfterRecall(
        sessionId = message.sessionId,
        changedMessageId = msgId
    )
}
