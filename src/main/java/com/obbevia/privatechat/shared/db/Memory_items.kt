/*
 * Holds one memory record as an immutable row of thirty-one values, where only privacy, location,
 * eventTime and scheduledTime may be null.
 */
package com.obbevia.privatechat.shared.db

/**
 * As a data class, equals and hashCode compare every field, so two rows with the same id but a
 * different usedCount are unequal; change values through copy().
 */
public data class Memory_items(
  public val id: Long,
  public val ownerType: String,
  public val ownerId: String,
  public val memoryLevel: String,
  public val memoryType: String,
  public val sourceKind: String,
  public val sourceRefId: String,
  public val sessionId: String,
  public val content: String,
  public val nickname: String,
  public val importance: Long,
  public val privacy: String?,
  public val unmetNeed: Long,
  public val location: String?,
  public val emotionValence: String,
  public val eventTime: String?,
  public val createdAt: Long,
  public val updatedAt: Long,
  public val expiresAt: Long,
  public val status: String,
  public val scheduledTime: String?,
  public val action: String,
  public val careType: String,
  public val topicKey: String,
  public val sourceActor: String,
  public val sourceTarget: String,
  public val lastUsedAt: Long,
  public val usedCount: Long,
  public val confidence: Double,
  public val rawJson: String,
  public val vectorId: String,
)
