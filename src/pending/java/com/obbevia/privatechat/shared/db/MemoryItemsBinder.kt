package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Holds every memory_items column except id, in column order, so an instance can be passed
 * wherever a (SqlPreparedStatement) -> Unit callback is expected.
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
   * Values are positional, so reordering the properties or this list moves them into the wrong
   * parameters of bindStatement.
   */
  override fun invoke(p1: SqlPreparedStatement): Unit = bindStatement(
    ownerType, ownerId, memoryLevel, memoryType, sourceKind, sourceRefId, sessionId, content,
        nickname, importance, privacy, unmetNeed, location, emotionValence, eventTime, createdAt,
        updatedAt, expiresAt, status, scheduledTime, action, careType, topicKey, sourceActor, sourceTarget,
        lastUsedAt, usedCount, confidence, rawJson, vectorId, p1,
  )
}
