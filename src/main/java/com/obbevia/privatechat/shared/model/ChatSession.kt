package com.obbevia.privatechat.shared.model

/**
 * 会话：私聊的 operatorId 是干员 id，群聊以 "group" 开头，members 为逗号分隔的成员 id。
 */
data class ChatSession(
    val id: String,
    val operatorId: String,
    val operatorName: String,
    val lastMessage: String = "",
    val lastTime: Long = 0L,
    val mode: String = "online",
    val isPinned: Boolean = false,
    val unreadCount: Int = 0,
    val members: String = "",
    val rules: String = "",
    val avatarUri: String = "",
    val mutedMembers: String = ""
)
