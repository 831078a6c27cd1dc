package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 会话记忆（短期摘要 / 每日 / 长期），一行 memories 表。
 */
@Serializable
data class Memory(
    val id: Long = 0L,
    val sessionId: String,
    val operatorId: String,
    val type: MemoryType,
    val content: String,
    val keywords: String = "",
    val preferences: String = "",
    val taboos: String = "",
    val createdAt: Long = 0L,
    val expiresAt: Long = Long.MAX_VALUE
)
