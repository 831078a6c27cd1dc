package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 记忆锚点：干员记住的具体事件。
 */
@Serializable
data class MemoryAnchor(
    val id: Long = 0L,
    val sessionId: String,
    val operatorId: String,
    val type: String,
    val content: String,
    val isPrivate: Boolean = false,
    val createdAt: Long = 0L,
    val expiresAt: Long = 0L,
    val source: String = "",
    val sourceName: String = "",
    val sourceActor: String = "",
    val sourceTarget: String = "",
    val importance: String = "",
    val knownFrom: String = ""
)
