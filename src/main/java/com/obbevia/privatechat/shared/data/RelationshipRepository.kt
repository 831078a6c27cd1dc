/*
 * Reads and writes relationship rows between operators on Dispatchers.IO; replaceRelationships
 * swaps an operator's whole set inside one transaction.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.Relationship

/**
 * 干员之间关系的读写。
 */
class RelationshipRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getRelationships(operatorId: String): List<Relationship> =
        io { db.relationshipsQueries.getRelationships(operatorId, ::toRelationship).executeAsList() }

    /** 同一对干员已有关系时整行替换。 */
    suspend fun insertRelationship(relationship: Relationship) = io { insert(relationship) }

    private fun insert(relationship: Relationship) = with(relationship) {
        db.relationshipsQueries.insertRelationship(
            operatorId, relatedOperatorId, relatedOperatorName, type, intimacy.toLong(), if (isPreset) 1L else 0L, note
        )
    }

    /** 用 relationships 整体替换该干员的关系。 */
    suspend fun replaceRelationships(operatorId: String, relationships: List<Relationship>) = io {
        db.transaction {
            db.relationshipsQueries.deleteRelationshipsByOperator(operatorId)
            // Delete then insert inside one transaction; an empty list removes all of the
            // operator's relations, and copy rebinds every entry to operatorId, whatever it held
            // before.
            relationships.forEach { insert(it.copy(operatorId = operatorId)) }
        }
    }

    /** 旧版只按名字记录的关系，改指向同名干员的 id。 */
    suspend fun migrateOldRelationships() = io { db.relationshipsQueries.linkRelationshipsByName() }
}

/**
 * isPreset is stored as 1 or 0, and any nonzero value reads back as true; intimacy is narrowed
 * with toInt.
 */
internal fun toRelationship(
    id: Long, operatorId: String, relatedOperatorId: String, relatedOperatorName: String, type: String,
    intimacy: Long, isPreset: Long, note: String,
) = Relationship(id, operatorId, relatedOperatorId, relatedOperatorName, type, intimacy.toInt(), isPreset != 0L, note)
