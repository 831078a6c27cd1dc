package com.obbevia.privatechat.shared.vector

/**
 * One stored text with its embedding, owned by [ownerId] within [collectionName] (the owner type,
 * e.g. "knowledge_base"). [score] is only set on search results: the cosine similarity to the query.
 */
data class VectorMemory(
    val id: String,
    val collectionName: String,
    val ownerId: String,
    val sourceType: String,
    val sourceId: String,
    val content: String,
    val importance: Double = 0.0,
    val tags: String = "",
    val embeddingSignature: String = "",
    val embedding: List<Double> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = Long.MAX_VALUE,
    val score: Double = 0.0,
)
