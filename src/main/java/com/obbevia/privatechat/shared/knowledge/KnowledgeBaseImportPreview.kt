/*
 * Pairs normalized import content with the chunk drafts derived from it.
 */
package com.obbevia.privatechat.shared.knowledge

public data class KnowledgeBaseImportPreview(
    val normalizedContent: String,
    val chunks: List<KnowledgeBaseChunkDraft>,
)
