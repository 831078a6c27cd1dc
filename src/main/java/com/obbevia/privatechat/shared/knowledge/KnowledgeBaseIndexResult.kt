/*
 * Index run outcome; when indexing throws, runIndexTask reports total 0 and failed 1.
 */
package com.obbevia.privatechat.shared.knowledge

data class KnowledgeBaseIndexResult(
    val knowledgeBaseId: String,
    val total: Int,
    val succeeded: Int,
    val failed: Int,
    val errors: List<String> = emptyList(),
)
