/*
 * Fetches knowledge base context for one operator and query through the view model's optional
 * builder, with entry, size, provider-type and time limits; a missing builder or null result
 * yields an empty string.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseContextBuilder

/**
     * Builds the knowledge base context for an operator, or an empty string without a builder.
     */
internal class OperatorKnowledgeBaseContext(
    private val model: MainViewModel,
    private val operatorId: String,
    private val query: String,
    private val maxEntries: Int,
    private val maxChars: Int,
    private val allowed: Set<String>,
    private val timeout: Long
) {
    suspend fun run(): String {
        // Query and search each get half the wall timeout: 4000 ms gives 2000 each.
        return model.knowledgeBaseContextBuilder?.forOperator(
            operatorId = operatorId,
            query = query,
            maxEntries = maxEntries,
            maxChars = maxChars,
            allowedProviderTypes = allowed,
            queryTimeoutMs = timeout / 2,
            searchTimeoutMs = timeout / 2,
            wallTimeoutMs = timeout
        ).orEmpty()
    }
}
