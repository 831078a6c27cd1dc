/*
 * Holds one row of a per-sender count with fields senderName and cnt.
 */
package com.obbevia.privatechat.shared.db

data class GetMessageCountPerSenderSince(
  val senderName: String,
  val cnt: Long,
)
