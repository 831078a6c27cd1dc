/*
 * Immutable record placing one message segment of a session at a Long reveal position.
 */
package com.obbevia.privatechat.shared.db

data class Chat_display_events (
  val messageId: Long,
  val segmentIndex: Long,
  val sessionId: String,
  val revealOrder: Long,
)
