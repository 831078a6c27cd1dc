package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

/**
     * Sends a text message to a session under the next free message id.
     */
internal class TextMessageInserter(
    private val model: MainViewModel,
    private val sessionId: String,
    private val senderName: String,
    private val content: String
) {
    suspend fun run() {
        val msgId = model.repository.getNextMessageId()
        // The id is fetched before the message is built; every message sent here has type text and
        // status online.
        model.repository.sendMessage(sessionId, ChatMessage(id = msgId, sessionId = sessionId, senderName = senderName, content = content, type = "text", mode = "online"))
    }
}
