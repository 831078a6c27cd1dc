/*
 * Immutable row for one chunk of text plus its indexing fields, tied to a parent row through
 * knowledgeBaseId.
 */
package com.obbevia.privatechat.shared.db

data class Knowledge_base_chunks (
  val id: String,
  val knowledgeBaseId: String,
  val ordinal: Long,
  val sourceHeading: String,
  val content: String,
  val userKeywords: String,
  val enabled: Long,
  val indexedAt: Long,
  val indexError: String,
  val createdAt: Long,
  val updatedAt: Long,
)
