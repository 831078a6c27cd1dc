package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.vector.MemoryVectorService
import com.obbevia.privatechat.shared.vector.VectorMemory
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Builds the recall context for operators from the chunks of their enabled knowledge bases that lie
 * nearest to the query. Each entry reads "《book》chunk", one a line, cut to the character budget.
 */
class KnowledgeBaseContextBuilder(
    private val repository: KnowledgeBaseRepository,
    internal val vectorService: MemoryVectorService,
) {
    /**
     * The context for one operator, or null when the active embedding provider is not in
     * [allowedProviderTypes], the operator has no book, the query cannot be embedded within
     * [queryTimeoutMs], nothing is found within [searchTimeoutMs], or [wallTimeoutMs] runs out.
     */
    suspend fun forOperator(
        operatorId: String,
        query: String,
        maxEntries: Int,
        maxChars: Int,
        allowedProviderTypes: Set<String>,
        queryTimeoutMs: Long,
        searchTimeoutMs: Long,
        wallTimeoutMs: Long,
    ): String? = withTimeoutOrNull(wallTimeoutMs) {
        if (vectorService.providerType !in allowedProviderTypes) return@withTimeoutOrNull null
        val books = repository.getBooksForOperator(operatorId)
        if (books.isEmpty()) return@withTimeoutOrNull null
        val embedding = withTimeoutOrNull(queryTimeoutMs) { embedQueryForOperatorRecall(query) }.orEmpty()
        if (embedding.isEmpty()) return@withTimeoutOrNull null
        val signature = vectorService.activeSignature
        val hits = withTimeoutOrNull(searchTimeoutMs) {
            books.flatMap { book ->
                searchBookForOperatorRecall(book, query, maxEntries, CANDIDATE_LIMIT, signature, embedding).map { book to it }
            }
        }.orEmpty().sortedByDescending { it.second.score }.take(maxEntries)
        render(hits, maxChars).ifEmpty { null }
    }

    /**
     * A group recall: the best chunk of each book that is both enabled for one of [operatorIds] and
     * in [boundBookIds], the best [maxEntries] of them; null when nothing is found.
     */
    suspend fun forOperatorsRecall(
        operatorIds: List<String>,
        query: String,
        maxEntries: Int,
        maxChars: Int,
        boundBookIds: Set<String>,
    ): KnowledgeBaseRecall? {
        val books = operatorIds.flatMap { repository.getBooksForOperator(it) }
            .distinctBy { it.id }
            .filter { it.id in boundBookIds }
        if (books.isEmpty()) return null
        val embedding = embedQueryForOperators(query)
        if (embedding.isEmpty()) return null
        val signature = vectorService.activeSignature
        val hits = books.mapNotNull { book -> searchTopMemoryForOperators(book, query, signature, embedding)?.let { book to it } }
            .sortedByDescending { it.second.score }
            .take(maxEntries)
        if (hits.isEmpty()) return null
        return KnowledgeBaseRecall(render(hits, maxChars), hits.map { it.second })
    }

    private fun render(hits: List<Pair<KnowledgeBase, VectorMemory>>, maxChars: Int): String = buildString {
        for ((book, memory) in hits) {
            val room = maxChars - length - (if (isEmpty()) 0 else 1)
            if (room <= 0) break
            if (isNotEmpty()) append('\n')
            append("《${book.name}》${memory.content}".take(room))
        }
    }

    private companion object {
        const val CANDIDATE_LIMIT = 60
    }
}
