/*
 * Turns 31 loosely typed values into one Memory_items so the conversion can be called through
 * FunctionN. The vararg invoke rejects any other count and casts each slot to Long, Double, String
 * or String? according to its index. It then calls the typed invoke, which builds Memory_items
 * from the values in the same order, and no state is kept.
 */
package com.obbevia.privatechat.shared.db

import kotlin.jvm.functions.FunctionN

@Suppress("UNCHECKED_CAST")
internal object MemoryItemsByTypeMapper : FunctionN<Any?> {
  /**
   * This must stay equal to the 31 required by invoke and to the parameter count of the typed
   * overload.
   */
  override val arity: Int
    get() = 31

  override fun invoke(vararg arguments: Any?): Any? {
    // A wrong count fails here with IllegalArgumentException, so no partly cast row is ever built.
    require(arguments.size == 31) { "Expected 31 arguments" }
    // Slot 28 must already hold a Double. A Float or Long there fails the cast, because as never
    // converts between number types.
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
   * memoryType_ arrives in position 4 and is passed to position 4. Renaming any parameter leaves
   * the result unchanged, but reordering them would shift the values.
   */
  fun invoke(
    id: Long,
    ownerType_: String,
    ownerId_: String,
    memoryLevel: String,
    memoryType_: String,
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
    memoryType_,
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
