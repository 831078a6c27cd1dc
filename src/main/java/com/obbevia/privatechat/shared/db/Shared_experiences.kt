package com.obbevia.privatechat.shared.db

/**
 * One shared_experiences row; every field is non-null.
 */
public data class Shared_experiences(
  public val id: Long,
  public val sourceKind: String,
  public val sourceRefId: String,
  public val groupId: String,
  public val content: String,
  public val importance: Long,
  public val status: String,
  public val createdAt: Long,
  public val expiresAt: Long,
)
