/*
 * Converts relationships to and from a serializable form that leaves out the database row id.
 */
package com.obbevia.privatechat.data

import com.obbevia.privatechat.shared.model.Relationship
import kotlinx.serialization.Serializable

/**
 * 干员之间的一条关系，不带库内行号；读回时由库重新编号。
 */
@Serializable
data class RelationshipExport(
    val operatorId: String,
    val relatedOperatorId: String,
    val relatedOperatorName: String,
    val type: String,
    val intimacy: Int = 0,
    val isPreset: Boolean = false,
    val note: String = ""
) {
    /**
     * Passes 0L as the id so that the database assigns a new one when the row is inserted.
     */
    fun toEntity() = Relationship(0L, operatorId, relatedOperatorId, relatedOperatorName, type, intimacy, isPreset, note)
}

fun Relationship.toExport() = RelationshipExport(operatorId, relatedOperatorId, relatedOperatorName, type, intimacy, isPreset, note)
