/*
 * Links an operator to a knowledge base; enabled and sortOrder are both stored as Long.
 */
package com.obbevia.privatechat.shared.db

data class Operator_knowledge_bases(
    val operatorId: String,
    val knowledgeBaseId: String,
    val enabled: Long,
    val sortOrder: Long
)
