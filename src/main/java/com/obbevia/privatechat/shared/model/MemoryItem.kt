package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * Memory Core v2 的一条记忆，一行 memory_items 表。
 */
@Serializable
data class MemoryItem(
    val id: Long = 0L,
    val ownerType: String,
    val ownerId: String,
    val memoryLevel: MemoryLevel = MemoryLevel.L1,
    val memoryType: String,
    val sourceKind: MemorySourceKind,
    val sourceRefId: String = "",
    val sessionId: String = "",
    val content: String,
    val nickname: String = "",
    val importance: Int = 0,
    val privacy: String? = null,
    val unmetNeed: Boolean = false,
    val location: String? = null,
    val emotionValence: String = "neutral",
    val eventTime: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val expiresAt: Long = Long.MAX_VALUE,
    val status: String = "active",
    val scheduledTime: String? = null,
    val action: String = "",
    val careType: String = "",
    val topicKey: String = "",
    val sourceActor: String = "",
    val sourceTarget: String = "",
    val lastUsedAt: Long = 0L,
    val usedCount: Int = 0,
    val confidence: Double = 0.8,
    val rawJson: String = "",
    val vectorId: String = ""
)
