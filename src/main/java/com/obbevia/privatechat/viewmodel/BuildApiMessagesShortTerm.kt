package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Memory

/**
 * Reads the session's short-term memory from the repository; the result is nullable, so callers
 * must handle its absence.
 */
internal suspend fun ChatViewModel.buildApiMessagesShortTerm(session: ChatSession): Memory? {
    return repository.getShortTermMemory(session.id)
}
