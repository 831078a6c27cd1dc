/*
 * Plan for an index run: chunk count, remote embedding use, and whether user confirmation is
 * required.
 */
package com.obbevia.privatechat.shared.knowledge

data class KnowledgeBaseIndexPlan(
    val knowledgeBaseId: String,
    val chunkCount: Int,
    val usesRemoteEmbedding: Boolean,
    val requiresUserConfirmation: Boolean,
)
