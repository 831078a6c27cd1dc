/*
 * Suspend entry point that only delegates to indexDirtyChunks for the given knowledge base.
 */
package com.obbevia.privatechat.shared.knowledge

suspend fun KnowledgeBaseIndexService.indexDirtyChunksTask(
    knowledgeBaseId: String
) {
    indexDirtyChunks(knowledgeBaseId)
}
