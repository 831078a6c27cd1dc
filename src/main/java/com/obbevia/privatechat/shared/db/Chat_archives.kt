/*
 * Immutable record pairing a session and operator with a title, note, mode, summary and status,
 * with messages and state stored as JSON text and two Long timestamps.
 */
package com.obbevia.privatechat.shared.db

data class Chat_archives (
  val id: String,
  val sessionId: String,
  val operatorId: String,
  val title: String,
  val note: String,
  val mode: String,
  val messagesJson: String,
  val summary: String,
  val stateJson: String,
  val status: String,
  val createdAt: Long,
  val updatedAt: Long,
)
