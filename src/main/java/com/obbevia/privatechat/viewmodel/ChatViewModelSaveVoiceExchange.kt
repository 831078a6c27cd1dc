/*
 * Handles voice-call turns. voiceCallReply builds the private-chat prompt, gets a complete reply,
 * picks the text to speak, records token use, and stores the exchange through saveVoiceExchange.
 * saveVoiceExchange appends the user line and the operator line as two messages.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

/**
 * 语音通话的一轮：按私聊的上下文请模型回复 [userText]，把这一问一答存进会话，返回要念出的台词。
 */
internal suspend fun ChatViewModel.voiceCallReply(sessionId: String, userText: String): String {
    // A missing session throws here, whereas saveVoiceExchange just returns.
    val session = repository.getSession(sessionId) ?: throw IllegalStateException("会话不存在")
    val mode = _currentMode.value
    val apiMessages = buildApiMessages(session, userText, emptySet(), null, mode)
    val reply = generateCompletePrivateReply(apiMessages, mode, "VoiceCall")
    // Fallback order is dialogue, then segment contents joined with no separator, then narration;
    // blank dialogue with segments "Hi" and "there" yields "Hithere".
    val text = reply.dialogue.ifBlank { reply.segments.orEmpty().joinToString("") { it.content } }.ifBlank { reply.narration }
    sharedUtils.trackTokens("private", apiMessages, text)
    saveVoiceExchange(session.id, userText, "voice", text)
    return text
}

internal suspend fun ChatViewModel.saveVoiceExchange(
    sessionId: String,
    userText: String,
    source: String,
    operatorText: String
) {
    // Both messages take the mode current at save time.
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
            mode = _currentMode.value,
            isMe = true,
            timestamp = now
        )
    )
    // The reply gets timestamp now + 1 so it orders after the user message.
    repository.sendMessage(
        session.id,
        ChatMessage(
            id = repository.getNextMessageId(),
            sessionId = session.id,
            senderName = session.operatorName,
            content = operatorText,
            type = "text",
            mode = _currentMode.value,
            timestamp = now + 1L
        )
    )
}
