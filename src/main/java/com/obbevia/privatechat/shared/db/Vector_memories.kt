package com.obbevia.privatechat.shared.db

/**
 * One vector_memories row; embeddingJson holds the vector as a JSON array.
 */
public data class Vector_memories(
  public val id: String,
  public val ownerType: String,
  public val ownerId: String,
  public val sourceType: String,
  public val sourceId: String,
  public val content: String,
  public val importance: Double,
  public val embeddingJson: String,
  public val tags: String,
  public val visibility: String,
  public val embeddingSignature: String,
  public val createdAt: Long,
  public val expiresAt: Long,
)
