package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 一条聊天消息（私聊或群聊），字段与 chat_messages 表逐列对应。
 */
@Serializable
data class ChatMessage(
    val id: Long,
    val sessionId: String,
    val senderId: String = "",
    val senderName: String,
    val content: String,
    /** text / ai_json / image / system / send_failed / gift_reply_failed … */
    val type: String = "text",
    val mode: String = "online",
    val emotion: String = "",
    val activity: String = "",
    val location: String = "",
    val narration: String = "",
    val segmentGroup: String = "",
    val intimacyChange: Int = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val isMe: Boolean = false
)
