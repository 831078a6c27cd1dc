package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

private suspend fun ChatViewModel.saveVoiceExchange(
    sessionId: String,
    userText: String,
    source: String,
    operatorText: String
) {
    // If the session no longer exists, neither message is saved.
    val session = repository.getSession(sessionId) ?: return
    val now = System.currentTimeMillis()
    repository.sendMessage(
        session.id,
        ChatMessage(
            id = repository.getNextMessageId(),
            sessionId = session.id,
            senderName = "我",
            content = userText,
            type = source,
            chatMode = _currentMode.value,
            isRead = true,
            timestamp = now
        )
    )
    // One millisecond after the user message, so the reply sorts after it even though both share
    // the same base time.
    repository.sendMessage(
        session.id,
        ChatMessage(
            id = repository.getNextMessageId(),
            sessionId = session.id,
            senderName = session.operatorName,
            content = operatorText,
            type = "text",
            chatMode = _currentMode.value,
            isRead = false,
            timestamp = now + 1L
        )
    )
}
