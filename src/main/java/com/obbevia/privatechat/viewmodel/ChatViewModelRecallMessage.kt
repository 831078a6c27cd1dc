/*
 * Deletes a message, then rebuilds context for the given session, or else the current session's id
 * or an empty string.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun ChatViewModel.recallMessageStep(msgId: Long, sessionId: String?) {
    repository.deleteMessage(msgId)
    rebuildPrivateContextAfterRecall(
        sessionId = sessionId ?: _currentSession.value?.id.orEmpty(),
        changedMessageId = msgId
    )
}
