package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.vector.VectorMemory

/**
 * A group recall from the members' knowledge bases: the context [text] and the chunks it was
 * built from, best first.
 */
data class KnowledgeBaseRecall(
    val text: String,
    val memories: List<VectorMemory>,
)
