/*
 * Embeds an operator query and turns failures other than cancellation into an empty embedding.
 */
package com.obbevia.privatechat.shared.knowledge

import java.util.concurrent.CancellationException

internal suspend fun KnowledgeBaseContextBuilder.embedQueryForOperators(query: String): List<Double> {
    return try {
        vectorService.embedForDiagnostics(query)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, not swallowed.
        throw e
    } catch (e: Throwable) {
        emptyList()
    }
}
