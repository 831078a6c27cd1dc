/*
 * Converts an array of 31 values of any type into a Memory_items, working as a FunctionN. A call
 * goes through the vararg invoke, which checks the size and casts each value by index. It then
 * reaches the typed invoke, which passes every value positionally to the Memory_items constructor.
 * The object keeps no state.
 */
package com.obbevia.privatechat.shared.db

import kotlin.jvm.functions.FunctionN

/**
 * This only silences unchecked-cast warnings and adds no runtime check, so each cast below still
 * fails when a slot holds the wrong type.
 */
@Suppress("UNCHECKED_CAST")
internal object MemoryItemsBySourceMapper : FunctionN<Any?> {
  override val arity: Int
    get() = 31

  override fun invoke(vararg arguments: Any?): Any? {
    // Checking the size first turns a short array into the "Expected 31 arguments" message instead
    // of an ArrayIndexOutOfBoundsException. A longer array would otherwise be accepted, with its
    // extra values ignored.
    require(arguments.size == 31) { "Expected 31 arguments" }
    // The call resolves to the typed overload, because Kotlin picks a fixed-parameter function
    // over a vararg one. Slots 11, 13, 15 and 20 are the only ones that accept null.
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
   * sourceKind_ and sourceRefId_ fill positions 5 and 6. Only the position counts when
   * Memory_items is built, not the parameter name.
   */
  fun invoke(
    id: Long,
    ownerType: String,
    ownerId: String,
    memoryLevel: String,
    memoryType: String,
    sourceKind_: String,
    sourceRefId_: String,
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
    ownerType,
    ownerId,
    memoryLevel,
    memoryType,
    sourceKind_,
    sourceRefId_,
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
