/*
 * Holds one queued source entry as immutable values: its text and owner, processing flags, retry
 * schedule, lease and claim fields.
 */
package com.obbevia.privatechat.shared.db

/**
 * As a data class, equals, hashCode and copy use all sixteen properties, so entries that differ
 * only in status or retryCount compare unequal.
 */
data class Memory_source_queue(
    val id: Long,
    val sourceKind: String,
    val ownerType: String,
    val ownerId: String,
    val sourceRefId: String,
    val contentText: String,
    val timestamp: Long,
    val processedL1: Long,
    val processedVector: Long,
    val status: String,
    val retryCount: Long,
    val nextRetryAt: Long,
    val leaseUntil: Long,
    val claimToken: String,
    val lastError: String,
    val createdAt: Long
)
