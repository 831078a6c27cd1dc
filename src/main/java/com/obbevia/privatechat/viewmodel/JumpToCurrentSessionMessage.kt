package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession

/**
 * Прыжок на сообщение: если оно принадлежит ТЕКУЩЕЙ сессии —
 * загружает окно вокруг него (вверх к старым, вниз к новым) и сигналит
 * списку доскроллить к целевому сообщению. Результат идёт через общее окно [_messages]
 * и _scrollToMessageId.
 */
internal suspend fun ChatViewModel.jumpToCurrentSessionMessage(messageId: Long, session: ChatSession) {
    val target = repository.getMessageById(messageId) ?: return
    // Only messages of this session can be jumped to.
    if (target.sessionId != session.id) return
    val before = repository.getMessagesBefore(
        session.id, target.timestamp, target.id, pageSize / 2
    )
    val after = repository.messages.getMessagesAfterPosition(
        session.id, target.timestamp, target.id, (pageSize / 2).toLong()
    )
    // Пока шла загрузка, сессию могли сменить
    if (_currentSession.value?.id != session.id) return
    _browsingHistory.value = true
    _messages.value = (before + target + after)
        .sortedWith(compareBy({ it.timestamp }, { it.id }))
    // A full half page of older messages means more may exist; fewer means the start of the
    // session was reached.
    _hasMoreMessages.value = before.size >= pageSize / 2
    _scrollToMessageId.value = messageId
}
