/*
 * Fetches the single best knowledge-base match for a book, using a precomputed embedding and the
 * active signature.
 */
package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.vector.VectorMemory
import com.obbevia.privatechat.shared.vector.VectorSearchRequest
import java.util.concurrent.CancellationException

// Best-effort lookup of the single top match: failures other than cancellation yield null.
internal suspend fun KnowledgeBaseContextBuilder.searchTopMemoryForOperators(
    book: KnowledgeBase,
    query: String,
    activeSignature: String,
    queryEmbedding: List<Double>,
): VectorMemory? = try {
    // Uses a stricter minimum score than the recall search (0.16 versus 0.12) and a fixed
    // candidate limit of 60; firstOrNull yields null when nothing qualifies.
    vectorService.searchWithEmbedding(
        request = VectorSearchRequest(
            collectionName = "knowledge_base",
            ownerId = book.id,
            embeddingSignature = activeSignature,
            query = query,
            limit = 1,
            candidateLimit = 60,
            minScore = 0.16,
        ),
        queryEmbedding = queryEmbedding,
    ).firstOrNull()
} catch (e: CancellationException) {
    // Cancellation still propagates to the caller.
    throw e
} catch (e: Throwable) {
    null
}
