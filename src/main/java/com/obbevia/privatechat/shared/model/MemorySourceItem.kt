package com.obbevia.privatechat.shared.model

/**
 * 记忆队列（memory_source_queue）中待处理的一条来源。
 */
data class MemorySourceItem(
    val id: Long,
    val sourceKind: MemorySourceKind,
    val ownerType: String,
    val ownerId: String,
    val sourceRefId: String,
    val contentText: String,
    val retryCount: Int,
    val createdAt: Long
)
