/*
 * Asks the repository how many messages are stored under the session's id.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession

internal suspend fun ChatViewModel.countSessionMessages(session: ChatSession): Long {
            return repository.countMessages(session.id)
}
