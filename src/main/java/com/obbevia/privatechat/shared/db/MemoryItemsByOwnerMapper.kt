/*
 * Maps one row of 31 untyped values to a Memory_items through the FunctionN interface. The vararg
 * invoke checks the number of values, casts each one by its index and forwards them to the typed
 * invoke, which builds the Memory_items in the same order. The object holds no state.
 */
package com.obbevia.privatechat.shared.db

import kotlin.jvm.functions.FunctionN

@Suppress("UNCHECKED_CAST")
internal object MemoryItemsByOwnerMapper : FunctionN<Any?> {
  /**
   * FunctionN exposes this count to its callers, and it matches both the size check and the 31
   * typed parameters below.
   */
  override val arity: Int
    get() = 31

  override fun invoke(vararg arguments: Any?): Any? {
    require(arguments.size == 31) { "Expected 31 arguments" }
    // The index decides the type. Slots 0, 10, 12, 16, 17, 18, 26 and 27 are Long, slot 28 is
    // Double, and slots 11, 13, 15 and 20 may be null. All other slots are non-null String, so a
    // null in slot 1, for example, throws instead of producing a row.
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
   * Each parameter goes to the matching constructor position with no conversion or checks, so
   * nullable inputs stay null in the result.
   */
  fun invoke(
    id: Long,
    ownerType_: String,
    ownerId_: String,
    memoryLevel: String,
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
    createdAt: Long,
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
    memoryLevel,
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
    createdAt,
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
