/*
 * Maps 31 ordered values onto the Memory_items constructor without changing or reordering them.
 * The FunctionN interface lets it be invoked with more than 22 arguments. Callers either use the
 * typed invoke directly, or pass an Any? array to the vararg invoke, which checks the length,
 * casts each element and forwards it. The object keeps no mutable state, so concurrent calls do
 * not interfere.
 */
package com.obbevia.privatechat.shared.db

import kotlin.jvm.functions.FunctionN

internal object ActiveMemoryItemsMissingVectorMapper : FunctionN<Memory_items> {
  /**
   * This reports the parameter count through FunctionN. The value must equal the 31 typed
   * parameters and the 31 the size check demands.
   */
  override val arity: Int = 31

  /**
   * Builds the result by handing every parameter to the constructor in order. The four String?
   * parameters are the only ones that may be null.
   */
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
   * Index i fills the i-th parameter, so args[0] is id and args[30] is vectorId.
   */
  override fun invoke(vararg args: Any?): Memory_items {
    // The length is checked first, so a mismatch, for example 0 or 30 elements, throws
    // IllegalArgumentException instead of failing partway through the casts.
    require(args.size == 31) { "Expected 31 arguments" }
    // Slot types must line up exactly. Slots 10, 12, 16 to 18, 26 and 27 need Long and slot 28
    // needs Double. Any other boxed numeric type throws ClassCastException.
    return invoke(
      args[0] as Long,
      args[1] as String,
      args[2] as String,
      args[3] as String,
      args[4] as String,
      args[5] as String,
      args[6] as String,
      args[7] as String,
      args[8] as String,
      args[9] as String,
      args[10] as Long,
      args[11] as String?,
      args[12] as Long,
      args[13] as String?,
      args[14] as String,
      args[15] as String?,
      args[16] as Long,
      args[17] as Long,
      args[18] as Long,
      args[19] as String,
      args[20] as String?,
      args[21] as String,
      args[22] as String,
      args[23] as String,
      args[24] as String,
      args[25] as String,
      args[26] as Long,
      args[27] as Long,
      args[28] as Double,
      args[29] as String,
      args[30] as String,
    )
  }
}
