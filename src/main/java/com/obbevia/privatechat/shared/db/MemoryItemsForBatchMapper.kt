/*
 * Builds a Memory_items from an array of 31 values of unknown type, exposed through FunctionN. The
 * vararg invoke validates the length, casts every value by its index and passes the typed values
 * to the second invoke. That second invoke hands them to the Memory_items constructor in their
 * original order. No state is shared between calls.
 */
package com.obbevia.privatechat.shared.db

import kotlin.jvm.functions.FunctionN

@Suppress("UNCHECKED_CAST")
internal object MemoryItemsForBatchMapper : FunctionN<Any?> {
  override val arity: Int
    get() = 31

  override fun invoke(vararg arguments: Any?): Any? {
    // An array of 30 or 32 values throws IllegalArgumentException with this message before any
    // cast is attempted.
    require(arguments.size == 31) { "Expected 31 arguments" }
    // Because the fixed-parameter overload wins over the vararg one, this call builds the row
    // instead of recursing. Long slots 16 to 18 reject an Int, and non-null String slots reject
    // null.
    return invoke(
        arguments[0] as Long,
        arguments[1] as String,
        arguments[2] as String,
        arguments[3] as String,
        arguments[4] as String,
        arguments[5] as String,
        arguments[6] as String,
        arguments[7] as String,
        arguments[8] as String,
        arguments[9] as String,
        arguments[10] as Long,
        arguments[11] as String?,
        arguments[12] as Long,
        arguments[13] as String?,
        arguments[14] as String,
        arguments[15] as String?,
        arguments[16] as Long,
        arguments[17] as Long,
        arguments[18] as Long,
        arguments[19] as String,
        arguments[20] as String?,
        arguments[21] as String,
        arguments[22] as String,
        arguments[23] as String,
        arguments[24] as String,
        arguments[25] as String,
        arguments[26] as Long,
        arguments[27] as Long,
        arguments[28] as Double,
        arguments[29] as String,
        arguments[30] as String
    )
  }

  /**
   * createdAt__ is the Long in position 16 and is passed on unchanged. Its name has no effect on
   * where it ends up in Memory_items.
   */
  fun invoke(
    id: Long,
    ownerType_: String,
    ownerId_: String,
    memoryLevel_: String,
    memoryType: String,
    sourceKind: String,
    sourceRefId: String,
    sessionId: String,
    content: String,
    nickname: String,
    importance: Long,
    privacy: String?,
    unmetNeed: Long,
    location: String?,
    emotionValence: String,
    eventTime: String?,
    createdAt__: Long,
    updatedAt: Long,
    expiresAt: Long,
    status: String,
    scheduledTime: String?,
    action: String,
    careType: String,
    topicKey: String,
    sourceActor: String,
    sourceTarget: String,
    lastUsedAt: Long,
    usedCount: Long,
    confidence: Double,
    rawJson: String,
    vectorId: String,
  ): Memory_items = Memory_items(
    id,
    ownerType_,
    ownerId_,
    memoryLevel_,
    memoryType,
    sourceKind,
    sourceRefId,
    sessionId,
    content,
    nickname,
    importance,
    privacy,
    unmetNeed,
    location,
    emotionValence,
    eventTime,
    createdAt__,
    updatedAt,
    expiresAt,
    status,
    scheduledTime,
    action,
    careType,
    topicKey,
    sourceActor,
    sourceTarget,
    lastUsedAt,
    usedCount,
    confidence,
    rawJson,
    vectorId
  )
}
