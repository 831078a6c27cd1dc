/*
 * Embeds a recall query, returning an empty list on any non-cancellation failure.
 */
package com.obbevia.privatechat.shared.knowledge

import java.util.concurrent.CancellationException

internal suspend fun KnowledgeBaseContextBuilder.embedQueryForOperatorRecall(query: String): List<Double> {
    return try {
        vectorService.embedForDiagnostics(query)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates.
        throw e
    } catch (e: Throwable) {
        emptyList()
    }
}
