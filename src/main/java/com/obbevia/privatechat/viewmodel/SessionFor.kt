/*
 * Gets the operator's chat session from the repository, passing the id, name and avatar the
 * repository uses when it creates one.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator

internal suspend fun ChatViewModel.sessionFor(operator: Operator): ChatSession {
                return repository.getOrCreateSession(operator.id, operator.name, operator.avatarUri)
}
