/*
 * Reports an operator import's target id, whether it was newly created, and relationship counts
 * imported versus skipped.
 */
package com.obbevia.privatechat.data.backup

data class OperatorImportResult(
    val operatorId: String,
    val createdNew: Boolean,
    val importedRelationships: Int,
    val skippedRelationships: Int,
)
