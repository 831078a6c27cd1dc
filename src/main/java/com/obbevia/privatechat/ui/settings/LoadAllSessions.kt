/*
 * Suspending wrapper that returns the repository's full chat session list in one call.
 */
package com.obbevia.privatechat.ui.settings

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatSession

suspend fun loadAllSessions(repository: ChatRepository): List<ChatSession> =
    repository.getAllSessionsSync()
