/*
 * Gets one sleep-mode line: the user's words get a lying-in-bed prefix and an online-mode private
 * reply is requested. Tokens are tracked and nothing is saved.
 */
package com.obbevia.privatechat.viewmodel

/**
 * 陪睡中干员的一句话：按 [sessionId] 会话的私聊人设与上下文（线上模式）请求模型，[userContent] 是这一轮博士说的话
 * 或叫醒的情形；只返回台词，不保存（一问一答由调用方经 [saveVoiceExchange] 存进会话）。
 */
internal suspend fun ChatViewModel.sleepLine(sessionId: String, userContent: String): String {
    val session = requireNotNull(repository.getSession(sessionId)) { "会话不存在" }
    val apiMessages = buildApiMessages(session, "（陪睡中，博士躺在床上）$userContent", emptySet(), null, "online")
    val reply = generateCompletePrivateReply(apiMessages, "online", "SleepMode")
    sharedUtils.trackTokens("sleep", apiMessages, reply.dialogue)
    // When the dialogue is blank, the segment contents are joined with no separator.
    return reply.dialogue.ifBlank { reply.segments.orEmpty().joinToString("") { it.content } }
}
