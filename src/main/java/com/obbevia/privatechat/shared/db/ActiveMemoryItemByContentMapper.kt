package com.obbevia.privatechat.shared.db

import kotlin.jvm.functions.FunctionN

/**
 * Builds Memory_items from a 31-value row with id first; only indices 11, 13, 15 and 20 may hold
 * null.
 */
internal object ActiveMemoryItemByContentMapper : FunctionN<Memory_items> {
  /**
   * This must equal both the size check below and the parameter count of the typed invoke.
   */
  override val arity: Int = 31

  fun invoke(
    id: Long,
    ownerType: String,
    ownerId: String,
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
      ownerType,
      ownerId,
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
      vectorId,
    )

  /**
   * Index i fills the i-th parameter, so p1[0] is id and p1[28] is confidence.
   */
  override fun invoke(vararg p1: Any?): Memory_items {
    // An array of any other length fails here with IllegalArgumentException before any cast runs.
    require(p1.size == 31) { "Expected 31 arguments" }
    // The casts are exact: a boxed Int at index 10 is not a Long and throws ClassCastException.
    return invoke(
      p1[0] as Long,
      p1[1] as String,
      p1[2] as String,
      p1[3] as String,
      p1[4] as String,
      p1[5] as String,
      p1[6] as String,
      p1[7] as String,
      p1[8] as String,
      p1[9] as String,
      p1[10] as Long,
      p1[11] as String?,
      p1[12] as Long,
      p1[13] as String?,
      p1[14] as String,
      p1[15] as String?,
      p1[16] as Long,
      p1[17] as Long,
      p1[18] as Long,
      p1[19] as String,
      p1[20] as String?,
      p1[21] as String,
      p1[22] as String,
      p1[23] as String,
      p1[24] as String,
      p1[25] as String,
      p1[26] as Long,
      p1[27] as Long,
      p1[28] as Double,
      p1[29] as String,
      p1[30] as String,
    )
  }
}
