package com.obbevia.privatechat.shared.db

/**
 * Holds one gift_records row, as built by the GiftRecordsQueries mappers.
 */
data class Gift_records(
  val id: Long,
  val operatorId: String,
  val imageUri: String,
  val giftName: String,
  val senderName: String,
  val createdAt: Long,
)
