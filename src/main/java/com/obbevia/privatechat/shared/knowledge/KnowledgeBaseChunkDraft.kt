/*
 * Holds one chunk made from imported content, with its ordinal and source heading.
 */
package com.obbevia.privatechat.shared.knowledge

public data class KnowledgeBaseChunkDraft(
    val ordinal: Int,
    val sourceHeading: String,
    val content: String,
)
