/*
 * Serializable link from an operator ID to a knowledge base ID; enabled defaults to true,
 * sortOrder to 0.
 */
package com.obbevia.privatechat.data

import kotlinx.serialization.Serializable

@Serializable
data class OperatorKnowledgeBaseAssignmentExport(
    val operatorId: String,
    val knowledgeBaseId: String,
    val enabled: Boolean = true,
    val sortOrder: Int = 0,
)
