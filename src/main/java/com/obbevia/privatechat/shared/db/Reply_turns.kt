package com.obbevia.privatechat.shared.db

/**
 * One reply_turns row; only sourceMessageId and responseMessageId may be null.
 */
public data class Reply_turns(
  public val id: String,
  public val sessionId: String,
  public val surface: String,
  public val triggerKind: String,
  public val sourceMessageId: Long?,
  public val autoPlanToken: String,
  public val mode: String,
  public val status: String,
  public val attemptCount: Long,
  public val nextAttemptAt: Long,
  public val leaseToken: String,
  public val leaseUntil: Long,
  public val responseMessageId: Long?,
  public val lastError: String,
  public val createdAt: Long,
  public val updatedAt: Long,
  public val completedAt: Long,
)
