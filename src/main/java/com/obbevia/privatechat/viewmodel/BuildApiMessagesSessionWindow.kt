/*
 * Fetches one page of a session's messages for the history window reader, starting from the newest
 * or from the cursor's position.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession

// 按游标分页读取会话消息：无游标时取最近消息，否则取游标之前的消息。
internal suspend fun ChatViewModel.buildApiMessagesSessionWindow(
    session: ChatSession,
    cursor: ChatMessage?,
    pageSize: Int
): List<ChatMessage> {
    return if (cursor == null) {
        repository.getRecentMessagesSync(session.id, pageSize)
    } else {
        // The cursor's position is given by its timestamp and id together, not by its time alone.
        repository.getMessagesBefore(session.id, cursor.timestamp, cursor.id, pageSize)
    }
}
