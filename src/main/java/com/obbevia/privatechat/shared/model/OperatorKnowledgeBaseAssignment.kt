/*
 * Links one operator id to one knowledge base id, enabled by default with sort order zero.
 */
package com.obbevia.privatechat.shared.model

data class OperatorKnowledgeBaseAssignment(
    val operatorId: String,
    val knowledgeBaseId: String,
    val enabled: Boolean = true,
    val sortOrder: Int = 0
)
