/*
 * Builds a Memory_items from 31 values passed untyped, so the object can be used wherever a
 * FunctionN is called with an array of column values. The vararg invoke checks how many values
 * arrived, casts each slot by its position and hands them to the typed invoke, which passes them
 * on unchanged and in the same order. Nothing is stored between calls.
 */
package com.obbevia.privatechat.shared.db

import kotlin.jvm.functions.FunctionN

@Suppress("UNCHECKED_CAST")
internal object MemoryItemsByLevelMapper : FunctionN<Any?> {
  override val arity: Int
    get() = 31

  override fun invoke(vararg arguments: Any?): Any? {
    // Any count other than 31 throws IllegalArgumentException here, before any slot is read or
    // cast.
    require(arguments.size == 31) { "Expected 31 arguments" }
    // Kotlin prefers the fixed-parameter invoke over this vararg one, so this call reaches the
    // typed overload instead of recursing. A Long slot that holds an Int fails, because as Long
    // does not widen numbers.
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
   * Values reach Memory_items by position, so names such as memoryLevel_ have no effect on the
   * mapping, but their order does.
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
