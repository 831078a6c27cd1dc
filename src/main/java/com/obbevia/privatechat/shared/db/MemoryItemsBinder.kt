/*
 * Carries the 30 values for one insert and writes them into a SqlPreparedStatement when invoked.
 * MemoryItemsBinder is a Function1 from SqlPreparedStatement to Unit, so it can be passed wherever
 * a statement-binding lambda is expected. Its invoke forwards every property, plus the statement,
 * to the private bindStatement, which binds each value at a fixed index. Unlike the 31-value
 * mappers, it has no id, so no id is bound.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The properties are read-only, so invoking the same instance twice binds identical values. Five
 * properties are nullable: privacy, location, emotionValence, eventTime and scheduledTime.
 */
class MemoryItemsBinder(
  val ownerType: String,
  val ownerId: String,
  val memoryLevel: String,
  val memoryType: String,
  val sourceKind: String,
  val sourceRefId: String,
  val sessionId: String,
  val content: String,
  val nickname: String,
  val importance: Long,
  val privacy: String?,
  val unmetNeed: Long,
  val location: String?,
  val emotionValence: String?,
  val eventTime: String?,
  val createdAt: Long,
  val updatedAt: Long,
  val expiresAt: Long,
  val status: String,
  val scheduledTime: String?,
  val action: String,
  val careType: String,
  val topicKey: String,
  val sourceActor: String,
  val sourceTarget: String,
  val lastUsedAt: Long,
  val usedCount: Long,
  val confidence: Double,
  val rawJson: String,
  val vectorId: String,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * The argument order must match bindStatement's parameter order exactly. Many neighbouring
   * arguments are Strings, so a swapped pair would still compile but would bind to the wrong
   * index.
   */
  override fun invoke(statement: SqlPreparedStatement): Unit = bindStatement(
    ownerType, ownerId, memoryLevel, memoryType, sourceKind, sourceRefId, sessionId, content,
        nickname, importance, privacy, unmetNeed, location, emotionValence, eventTime, createdAt,
        updatedAt, expiresAt, status, scheduledTime, action, careType, topicKey, sourceActor, sourceTarget,
        lastUsedAt, usedCount, confidence, rawJson, vectorId, statement,
  )
}

/**
 * Binds the 30 values in insertMemoryItem's placeholder order; null binds as SQL NULL.
 */
private fun bindStatement(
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
  emotionValence: String?,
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
  statement: SqlPreparedStatement,
): Unit = with(statement) {
  // Indexes start at 0 and follow the property order, so each value's index equals its position.
  // For example, ownerType is 0, importance is 9, confidence is 27 and vectorId is 29.
  bindString(0, ownerType)
  bindString(1, ownerId)
  bindString(2, memoryLevel)
  bindString(3, memoryType)
  bindString(4, sourceKind)
  bindString(5, sourceRefId)
  bindString(6, sessionId)
  bindString(7, content)
  bindString(8, nickname)
  // The bind call follows each value's Kotlin type. Longs use bindLong and the single Double uses
  // bindDouble at 27, so changing a property's type also means changing its bind call here.
  bindLong(9, importance)
  bindString(10, privacy)
  bindLong(11, unmetNeed)
  bindString(12, location)
  bindString(13, emotionValence)
  bindString(14, eventTime)
  bindLong(15, createdAt)
  bindLong(16, updatedAt)
  bindLong(17, expiresAt)
  bindString(18, status)
  bindString(19, scheduledTime)
  bindString(20, action)
  bindString(21, careType)
  bindString(22, topicKey)
  bindString(23, sourceActor)
  bindString(24, sourceTarget)
  bindLong(25, lastUsedAt)
  bindLong(26, usedCount)
  bindDouble(27, confidence)
  bindString(28, rawJson)
  // Index 29 is the last. Adding a value means adding a property, a bindStatement parameter and a
  // bind call at the same position in all three places.
  bindString(29, vectorId)
}
