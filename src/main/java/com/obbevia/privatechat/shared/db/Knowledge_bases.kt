/*
 * Immutable row for a knowledge base, holding its raw source text, source details, chunking mode
 * and index status.
 */
package com.obbevia.privatechat.shared.db

data class Knowledge_bases (
  val id: String,
  val name: String,
  val rawContent: String,
  val sourceFileName: String,
  val sourceFormat: String,
  val sourceType: String,
  val chunkingMode: String,
  val indexStatus: String,
  val indexedEmbeddingSignature: String,
  val createdAt: Long,
  val updatedAt: Long,
)
