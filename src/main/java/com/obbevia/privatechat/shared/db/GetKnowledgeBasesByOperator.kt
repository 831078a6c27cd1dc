/*
 * Immutable data class row that combines a knowledge base's content, source and indexing fields
 * with two assignment fields.
 */
package com.obbevia.privatechat.shared.db

/**
 * assignmentEnabled and assignmentSortOrder are both Long, so callers convert them to any flag or
 * Int themselves.
 */
data class GetKnowledgeBasesByOperator(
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
    val assignmentEnabled: Long,
    val assignmentSortOrder: Long,
)
