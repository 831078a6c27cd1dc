/*
 * Holds one row of a per-sender message count: sender name plus count.
 */
package com.obbevia.privatechat.shared.db

data class GetMessageCountPerSender(
  val senderName: String,
  val cnt: Long,
)
