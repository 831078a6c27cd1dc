/*
 * Holds one daily_deliveries row: its id, status text and updatedAt value.
 */
package com.obbevia.privatechat.shared.db

public data class Daily_deliveries(
  public val deliveryId: String,
  public val status: String,
  public val updatedAt: Long,
)
