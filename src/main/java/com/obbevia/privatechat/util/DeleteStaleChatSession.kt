package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatSession

/**
 * Removes a stale diagnostic chat session through
 * [ChatRepository.deleteDiagnosticSession].
 */
internal suspend fun deleteStaleChatSession(repository: ChatRepository, session: ChatSession) {
    // Only the session's id reaches the repository; its other fields are ignored.
    repository.deleteDiagnosticSession(session.id)
}
