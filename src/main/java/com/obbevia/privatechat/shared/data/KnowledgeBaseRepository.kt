/*
 * Persists knowledge bases, their chunks and per-operator assignments. insertBook writes a book
 * and swaps in its chunks in one transaction. Editing a chunk, or clearing a book's indexes,
 * stamps the current time and resets index state. A book's index status is saved either alone,
 * keeping the stored embedding signature, or together with a new signature when indexing finishes.
 * Assignments are replaced as a whole set per operator, and getBooksForOperator keeps only the
 * enabled ones.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.Knowledge_base_chunks
import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseChunkDraft
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment
import java.util.UUID

/**
 * 知识库及其分配给干员的关系。
 */
class KnowledgeBaseRepository internal constructor(private val db: RhodesDatabase) {
    /**
     * The rows map straight through the KnowledgeBase constructor, so the query's column order
     * must match its parameter order.
     */
    suspend fun getAll(): List<KnowledgeBase> = io { db.knowledgeBasesQueries.getAllKnowledgeBases(::KnowledgeBase).executeAsList() }

    suspend fun getKnowledgeBase(id: String): KnowledgeBase? =
        io { db.knowledgeBasesQueries.getKnowledgeBase(id, ::KnowledgeBase).executeAsOneOrNull() }

    /** 分配给该干员且分配已启用的知识库，按分配顺序。 */
    suspend fun getBooksForOperator(operatorId: String): List<KnowledgeBase> = io {
        // The join row also carries assignment columns. Disabled assignments (0) are dropped after
        // the query, and only the book columns are copied out.
        db.knowledgeBasesQueries.getKnowledgeBasesByOperator(operatorId).executeAsList()
            .filter { it.assignmentEnabled != 0L }
            .map {
                KnowledgeBase(
                    it.id, it.name, it.rawContent, it.sourceFileName, it.sourceFormat, it.sourceType, it.chunkingMode,
                    it.indexStatus, it.indexedEmbeddingSignature, it.createdAt, it.updatedAt
                )
            }
    }

    /**
     * Returns the generated row type directly, not a model class.
     */
    suspend fun getChunks(knowledgeBaseId: String): List<Knowledge_base_chunks> =
        io { db.knowledgeBasesQueries.getChunksByKnowledgeBase(knowledgeBaseId).executeAsList() }

    /** 在一个事务里写入知识库和它的分块（分块均未索引）；重新导入时旧的分块被换掉。 */
    suspend fun insertBook(book: KnowledgeBase, chunks: List<KnowledgeBaseChunkDraft>) = io {
        db.transaction {
            // Old chunks are deleted first, so importing the same id again leaves only the new
            // list.
            db.knowledgeBasesQueries.deleteChunksByKnowledgeBase(book.id)
            with(book) {
                db.knowledgeBasesQueries.insertKnowledgeBase(
                    id, name, rawContent, sourceFileName, sourceFormat, sourceType, chunkingMode, indexStatus,
                    indexedEmbeddingSignature, createdAt, updatedAt
                )
            }
            // Each chunk gets a fresh random UUID on every import, so anything keyed by an old
            // chunk id stops matching. Both timestamps take the book's createdAt.
            chunks.forEach {
                db.knowledgeBasesQueries.insertKnowledgeBaseChunk(
                    UUID.randomUUID().toString(), book.id, it.ordinal.toLong(), it.sourceHeading, it.content, "", 1L, 0L, "",
                    book.createdAt, book.createdAt
                )
            }
        }
    }

    /**
     * Also moves updatedAt to the current time.
     */
    suspend fun rename(knowledgeBaseId: String, name: String) =
        io { db.knowledgeBasesQueries.renameKnowledgeBase(name, System.currentTimeMillis(), knowledgeBaseId) }

    /** 改过的分块 indexedAt 归零，等待重新索引。 */
    suspend fun updateChunk(chunkId: String, sourceHeading: String, content: String, userKeywords: String) =
        io { db.knowledgeBasesQueries.updateKnowledgeBaseChunk(sourceHeading, content, userKeywords, System.currentTimeMillis(), chunkId) }

    suspend fun deleteChunk(chunkId: String) = io { db.knowledgeBasesQueries.deleteChunk(chunkId) }

    /**
     * enabled is stored as 1 or 0.
     */
    suspend fun setChunkEnabled(chunkId: String, enabled: Boolean) =
        io { db.knowledgeBasesQueries.updateKnowledgeBaseChunkEnabled(if (enabled) 1L else 0L, System.currentTimeMillis(), chunkId) }

    /** indexedAt 为 0 表示该分块尚待索引；indexError 记下最近一次失败。 */
    suspend fun updateChunkIndex(chunkId: String, indexedAt: Long, indexError: String) =
        io { db.knowledgeBasesQueries.updateKnowledgeBaseChunkIndex(indexedAt, indexError, System.currentTimeMillis(), chunkId) }

    /**
     * Resets index state for every chunk of one book in a single statement, stamping the current
     * time.
     */
    suspend fun clearChunkIndexes(knowledgeBaseId: String) =
        io { db.knowledgeBasesQueries.clearKnowledgeBaseChunkIndexes(System.currentTimeMillis(), knowledgeBaseId) }

    /**
     * enabled becomes a Boolean via != 0, so any nonzero value reads as true.
     */
    suspend fun getAssignments(operatorId: String): List<OperatorKnowledgeBaseAssignment> = io {
        db.knowledgeBasesQueries.getKnowledgeBaseAssignmentsByOperator(operatorId) { operatorId_, knowledgeBaseId, enabled, sortOrder ->
            OperatorKnowledgeBaseAssignment(operatorId_, knowledgeBaseId, enabled != 0L, sortOrder.toInt())
        }.executeAsList()
    }

    /** 用 assignments 整体替换该干员的知识库分配。 */
    suspend fun replaceAssignments(operatorId: String, assignments: List<OperatorKnowledgeBaseAssignment>) = io {
        // Delete then insert inside one transaction, so readers never see a half-replaced list; an
        // empty list removes every assignment.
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
            // Reads the current signature so it can be written back unchanged; a missing book
            // makes the call a no-op.
            val book = db.knowledgeBasesQueries.getKnowledgeBase(knowledgeBaseId).executeAsOneOrNull() ?: return@transaction
            db.knowledgeBasesQueries.updateKnowledgeBaseIndexStatus(
                status, book.indexedEmbeddingSignature, System.currentTimeMillis(), knowledgeBaseId
            )
        }
    }

    /** 索引结束时连同所用的向量签名一起保存。 */
    suspend fun updateIndexStatus(knowledgeBaseId: String, status: String, embeddingSignature: String) = io {
        // There is no existence check here; for an unknown id the update matches no row.
        db.knowledgeBasesQueries.updateKnowledgeBaseIndexStatus(status, embeddingSignature, System.currentTimeMillis(), knowledgeBaseId)
    }
}
