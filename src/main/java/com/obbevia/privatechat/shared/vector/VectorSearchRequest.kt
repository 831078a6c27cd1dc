package com.obbevia.privatechat.shared.vector

/**
 * A search within one owner's vectors of one embedding space: at most [candidateLimit] stored rows
 * are scored against the query embedding, those below [minScore] are dropped, and the best [limit]
 * come back. [query] is the text the query embedding was made from.
 */
data class VectorSearchRequest(
    val collectionName: String,
    val ownerId: String,
    val embeddingSignature: String,
    val query: String,
    val limit: Int,
    val candidateLimit: Int,
    val minScore: Double,
)
