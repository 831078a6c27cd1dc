/*
 * Immutable titled session segment holding a reason, messages as JSON text and a creation time.
 */
package com.obbevia.privatechat.shared.db

data class Chat_history_segments (
  val id: String,
  val sessionId: String,
  val title: String,
  val reason: String,
  val messagesJson: String,
  val createdAt: Long,
)
