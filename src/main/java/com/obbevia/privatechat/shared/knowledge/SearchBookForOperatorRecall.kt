/*
 * Searches one knowledge base's vectors with a precomputed query embedding, limited to entries
 * under the active embedding signature.
 */
package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.vector.VectorMemory
import com.obbevia.privatechat.shared.vector.VectorSearchRequest
import java.util.concurrent.CancellationException

// Best-effort search: failures other than cancellation yield no results.
internal suspend fun KnowledgeBaseContextBuilder.searchBookForOperatorRecall(
    book: KnowledgeBase,
    query: String,
    perBookResults: Int,
    candidateLimit: Int,
    activeSignature: String,
    queryEmbedding: List<Double>,
): List<VectorMemory> = try {
    // Scopes results to the book through ownerId and drops matches scoring below 0.12;
    // perBookResults and candidateLimit pass through unchanged as limit and candidateLimit.
    vectorService.searchWithEmbedding(
        request = VectorSearchRequest(
            collectionName = "knowledge_base",
            ownerId = book.id,
            embeddingSignature = activeSignature,
            query = query,
            limit = perBookResults,
            candidateLimit = candidateLimit,
            minScore = 0.12,
        ),
        queryEmbedding = queryEmbedding,
    )
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation is not turned into an empty result.
    throw e
} catch (e: Throwable) {
    emptyList()
}
