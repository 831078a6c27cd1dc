/*
 * Holds one anchor row as immutable values; being a data class, it compares, copies and prints by
 * all fourteen fields.
 */
package com.obbevia.privatechat.shared.db

public data class Memory_anchors(
  public val id: Long,
  public val sessionId: String,
  public val operatorId: String,
  public val type: String,
  public val content: String,
  public val isPrivate: Long,
  public val createdAt: Long,
  public val expiresAt: Long,
  public val source: String,
  public val sourceName: String,
  public val sourceActor: String,
  public val sourceTarget: String,
  public val importance: String,
  public val knownFrom: String,
)
