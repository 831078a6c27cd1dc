package com.obbevia.privatechat.shared.model

/**
 * 归档的一段旧剧情；messagesJson 是 ChatMessage 列表的 JSON。
 * startDate、endDate、summary 只用于展示，不落库。
 */
data class ChatHistorySegment(
    val id: String,
    val sessionId: String,
    val title: String,
    val reason: String,
    val messagesJson: String,
    val createdAt: Long,
    val startDate: String = "",
    val endDate: String = "",
    val summary: String = ""
)
