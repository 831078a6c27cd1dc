package com.obbevia.privatechat.shared.model

/**
 * 一次待完成的 AI 回复（私聊、群聊或朋友圈评论），进程被杀后仍可续跑。
 * status：pending / running / succeeded / failed / cancelled。
 */
data class ReplyTurn(
    val id: String,
    val sessionId: String,
    val surface: String,
    val triggerKind: String,
    val sourceMessageId: Long?,
    val autoPlanToken: String,
    val mode: String,
    val status: String,
    val attemptCount: Int,
    val nextAttemptAt: Long,
    val leaseToken: String,
    val leaseUntil: Long,
    val responseMessageId: Long?,
    val lastError: String,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long
)
