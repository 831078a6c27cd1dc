/*
 * Fetches one page of the session's newest messages, pageSize long, as a single suspending read
 * rather than a flow.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession

internal suspend fun ChatViewModel.initialMessages(session: ChatSession): List<ChatMessage> {
                return repository.getRecentMessagesSync(session.id, pageSize)
}
