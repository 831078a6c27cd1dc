package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

/**
 * 陪睡中干员的一句话：按 [sessionId] 会话的私聊人设与上下文（线上模式）请求模型，[userContent] 是这一轮博士说的话
 * 或叫醒的情形；只返回台词，不保存。
 */
internal suspend fun ChatViewModel.sleepLine(sessionId: String, userContent: String): String {
    val session = requireNotNull(repository.getSession(sessionId)) { "会话不存在" }
    val apiMessages = buildApiMessages(session, "（陪睡中，博士躺在床上）$userContent", emptySet(), null, "online")
    val reply = generateCompletePrivateReply(apiMessages, "online", "SleepMode")
    sharedUtils.trackTokens("sleep", apiMessages, reply.dialogue)
    return reply.dialogue.ifBlank { reply.segments.orEmpty().joinToString("") { it.content } }
}

/** 陪睡中的一问一答存进会话：博士的话（[source] 为 text 或 voice）在前，干员的回复晚 1 毫秒。 */
internal suspend fun ChatViewModel.saveSleepExchange(sessionId: String, userText: String, source: String, operatorText: String) {
    val session = repository.getSession(sessionId) ?: return
    val now = System.currentTimeMillis()
    repository.sendMessage(session.id, ChatMessage(repository.getNextMessageId(), session.id, senderName = "我", content = userText, type = source, timestamp = now, isMe = true))
    repository.sendMessage(session.id, ChatMessage(repository.getNextMessageId(), session.id, senderName = session.operatorName, content = operatorText, timestamp = now + 1))
}
