package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment

/**
 * 知识库及其分配给干员的关系。
 */
class KnowledgeBaseRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getAll(): List<KnowledgeBase> = io { db.knowledgeBasesQueries.getAllKnowledgeBases(::KnowledgeBase).executeAsList() }

    suspend fun getAssignments(operatorId: String): List<OperatorKnowledgeBaseAssignment> = io {
        db.knowledgeBasesQueries.getKnowledgeBaseAssignmentsByOperator(operatorId) { operatorId_, knowledgeBaseId, enabled, sortOrder ->
            OperatorKnowledgeBaseAssignment(operatorId_, knowledgeBaseId, enabled != 0L, sortOrder.toInt())
        }.executeAsList()
    }

    /** 用 assignments 整体替换该干员的知识库分配。 */
    suspend fun replaceAssignments(operatorId: String, assignments: List<OperatorKnowledgeBaseAssignment>) = io {
        db.transaction {
            db.knowledgeBasesQueries.deleteKnowledgeBaseAssignmentsByOperator(operatorId)
            assignments.forEach {
                db.knowledgeBasesQueries.insertKnowledgeBaseAssignment(
                    operatorId, it.knowledgeBaseId, if (it.enabled) 1L else 0L, it.sortOrder.toLong()
                )
            }
        }
    }

    /** 只改索引状态，已索引的向量签名不变。 */
    suspend fun updateIndexStatus(knowledgeBaseId: String, status: String) = io {
        db.transaction {
            val book = db.knowledgeBasesQueries.getKnowledgeBase(knowledgeBaseId).executeAsOneOrNull() ?: return@transaction
            db.knowledgeBasesQueries.updateKnowledgeBaseIndexStatus(
                status, book.indexedEmbeddingSignature, System.currentTimeMillis(), knowledgeBaseId
            )
        }
    }
}
