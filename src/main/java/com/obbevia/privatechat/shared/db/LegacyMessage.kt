/*
 * Pairs a legacy message id with its timestamp, both as Long values.
 */
package com.obbevia.privatechat.shared.db

public data class LegacyMessage(
  public val id: Long,
  public val timestamp: Long,
)
