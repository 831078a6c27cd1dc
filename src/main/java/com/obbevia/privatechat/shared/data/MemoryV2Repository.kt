/*
 * Data layer for memory items, their vectors in vector_memories, promotion batches, and a queue of
 * sources waiting for extraction. Items carry an optional vectorId. The update and delete paths
 * here remove the vector as well, and a rewritten item keeps a blank vectorId until
 * setMemoryItemVectorId records a new one. Promotion works in time windows: lastPromotionEnd gives
 * the last processed creation time, getMemoryItemsForBatch reads items in a window, and
 * recordPromotion stores the finished batch. Queue entries come from getPendingSources, and the
 * later queue calls identify a row by its id together with the holder's token.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceItem
import com.obbevia.privatechat.shared.model.MemorySourceKind

/**
 * Memory Core v2：记忆条目、其向量与来源队列。领取来源见 ClaimSource，清理群聊记忆见
 * DeleteGroupChatMemoryByGroupId。
 */
class MemoryV2Repository internal constructor(internal val db: RhodesDatabase) {
    private val items = db.memoryItemsQueries

    suspend fun getAllMemoryItems(): List<MemoryItem> = io { items.getAllMemoryItems(AllMemoryItemsMapper::invoke).executeAsList() }

    suspend fun getMemoryItemsByOwner(ownerType: String, ownerId: String): List<MemoryItem> =
        io { items.getMemoryItemsByOwner(ownerType, ownerId, MemoryItemByOwnerFactory::invoke).executeAsList() }

    suspend fun getMemoryItemsByLevel(ownerType: String, ownerId: String, level: MemoryLevel): List<MemoryItem> =
        io { items.getMemoryItemsByLevel(ownerType, ownerId, level.name, MemoryItemByLevelFactory::invoke).executeAsList() }

    suspend fun getMemoryItemsByType(ownerType: String, ownerId: String, memoryType: String): List<MemoryItem> =
        io { items.getMemoryItemsByType(ownerType, ownerId, memoryType, MemoryItemByTypeFactory::invoke).executeAsList() }

    /** 该层级在 [from, to] 内创建的条目，旧的在前。 */
    suspend fun getMemoryItemsForBatch(ownerType: String, ownerId: String, level: MemoryLevel, from: Long, to: Long): List<MemoryItem> =
        io { items.getMemoryItemsForBatch(ownerType, ownerId, level.name, from, to, MemoryItemForBatchFactory::invoke).executeAsList() }

    /** 未过期（expiresAt 晚于 now）的有效条目。 */
    suspend fun getActiveMemoryItemsByLevel(ownerType: String, ownerId: String, level: MemoryLevel, now: Long): List<MemoryItem> =
        io { items.getActiveMemoryItemsByLevel(ownerType, ownerId, level.name, now, ActiveMemoryItemsByLevelMapper::invoke).executeAsList() }

    /**
     * Several rows may match. Taking the first of a list avoids the exception that
     * executeAsOneOrNull throws on more than one row.
     */
    suspend fun getActiveMemoryItemByContent(
        ownerType: String, ownerId: String, level: MemoryLevel, memoryType: String, content: String,
    ): MemoryItem? = io {
        items.getActiveMemoryItemByContent(ownerType, ownerId, level.name, memoryType, content, ActiveMemoryItemByContentMapper::invoke)
            .executeAsList().firstOrNull()
    }

    /** 还没有向量的有效条目，最多 limit 条。 */
    suspend fun getActiveMemoryItemsMissingVector(now: Long, limit: Int): List<MemoryItem> =
        io { items.getActiveMemoryItemsMissingVector(now, limit.toLong(), ActiveMemoryItemsMissingVectorMapper::invoke).executeAsList() }

    /** 新增一条记忆，返回库分配的 id。 */
    suspend fun insertMemoryItem(item: MemoryItem): Long = io {
        // The insert and the last-id read share a transaction, so the returned id is the row just
        // written.
        db.transactionWithResult {
            with(item) {
                // unmetNeed is stored as 1/0 and the counts are widened to Long; the argument
                // order must follow the insert statement's columns.
                items.insertMemoryItem(
                ownerType, ownerId, memoryLevel.name, memoryType, sourceKind.name, sourceRefId, sessionId, content, nickname,
                importance.toLong(), privacy, if (unmetNeed) 1L else 0L, location, emotionValence, eventTime, createdAt, updatedAt,
                expiresAt, status, scheduledTime, action, careType, topicKey, sourceActor, sourceTarget, lastUsedAt,
                usedCount.toLong(), confidence, rawJson, vectorId
                )
            }
            items.getLastInsertedMemoryItemId().executeAsOne()
        }
    }

    /** 记下条目的向量 id（向量已写入 vector_memories）。 */
    suspend fun setMemoryItemVectorId(id: Long, vectorId: String) =
        io { items.updateMemoryItemVectorId(vectorId, System.currentTimeMillis(), id) }

    /** 被提升为更高层级之后，原条目归档，不再进上下文。 */
    suspend fun archiveMemoryItem(id: Long) = io { items.archiveMemoryItem(System.currentTimeMillis(), id) }

    /** 该主人最近一次提升到 [targetLevel] 时处理到的创建时刻；从未提升时为 0。 */
    suspend fun lastPromotionEnd(ownerType: String, ownerId: String, targetLevel: MemoryLevel): Long = io {
        // Batches are filtered in memory by target level and the largest windowEnd wins. Example:
        // windows ending at 1000 and 2000 for the requested level, plus one ending at 5000 for
        // another level, give 2000. With no batches the result is 0.
        db.memoryBatchesQueries.getMemoryBatchesByOwner(ownerType, ownerId).executeAsList()
            .filter { it.targetLevel == targetLevel.name }.maxOfOrNull { it.windowEnd } ?: 0L
    }

    /** 记下一次提升：[from]..[to] 内的 [inputCount] 条并成了 [targetLevel] 的一条。 */
    suspend fun recordPromotion(ownerType: String, ownerId: String, kind: MemorySourceKind, targetLevel: MemoryLevel, inputCount: Int, from: Long, to: Long) =
        io { db.memoryBatchesQueries.insertMemoryBatch(ownerType, ownerId, kind.name, targetLevel.name, inputCount.toLong(), 1, from, to, "v2", "succeeded", System.currentTimeMillis()) }

    /** 改写一条记忆；旧向量随之删去，之后按新内容重建。 */
    suspend fun updateMemoryItemContent(item: MemoryItem, content: String) = io {
        // Deleting the vector, changing the content and clearing vectorId happen in one
        // transaction, so the item never keeps a vector built from its old content.
        db.transaction {
            val now = System.currentTimeMillis()
            if (item.vectorId.isNotBlank()) db.vectorMemoriesQueries.deleteVectorMemory(item.vectorId)
            items.updateMemoryItemContent(content, now, item.id)
            // A blank vectorId is the "no vector" state that the isNotBlank checks in this class
            // test for.
            items.updateMemoryItemVectorId("", now, item.id)
        }
    }

    /** 删除一条记忆及其向量。 */
    suspend fun deleteMemoryItem(item: MemoryItem) = io {
        db.transaction {
            // A blank vectorId means there is no vector row to delete.
            if (item.vectorId.isNotBlank()) db.vectorMemoriesQueries.deleteVectorMemory(item.vectorId)
            items.deleteMemoryItem(item.id)
        }
    }

    /** 删除一个来源产生的条目、向量和队列记录。 */
    suspend fun deleteBySource(kind: MemorySourceKind, sourceRefId: String) = io {
        db.transaction {
            db.vectorMemoriesQueries.deleteVectorsForMemorySource(kind.name, sourceRefId)
            items.deleteMemoryItemsBySource(kind.name, sourceRefId)
            db.memorySourceQueueQueries.deleteMemorySourcesBySource(kind.name, sourceRefId)
            // After the deletions above, links left without an existing endpoint are cleared in
            // the same transaction.
            db.memoryLinksQueries.deleteOrphanedMemoryLinks()
        }
    }

    /** 删除该会话产生的全部条目、向量和队列记录。 */
    suspend fun deleteBySession(sessionId: String) = io {
        db.transaction {
            db.vectorMemoriesQueries.deleteVectorsForMemorySession(sessionId)
            items.deleteMemoryItemsBySession(sessionId)
            db.memorySourceQueueQueries.deleteMemorySourcesBySession(sessionId)
            // Same cleanup of dangling links, this time for a whole session.
            db.memoryLinksQueries.deleteOrphanedMemoryLinks()
        }
    }

    /**
     * 消息被撤回或改写后，删去该会话聊天记录提取出的记忆；提取游标已归零，之后按现有记录重新提取。
     */
    suspend fun invalidateChangedMessage(sessionId: String, changedMessageId: Long) {
        // deleteBySource opens its own transaction, so each source is removed separately rather
        // than all of them at once.
        io {
            // Private-chat source ids start with the session id and a colon, and % matches the
            // rest. Example: session "s1" matches "s1:…" but not "s10:…".
            items.getSourceRefIdsBySourcePrefix(MemorySourceKind.PRIVATE_CHAT.name, "$sessionId:%").executeAsList()
                .forEach { deleteBySource(MemorySourceKind.PRIVATE_CHAT, it) }
            // The session id is also used as a group id, so group-chat memories under that id are
            // cleared as well.
            deleteGroupChatMemoryByGroupId(sessionId)
        }
    }

    /** 排入一个待提取的来源（pending）；同样的来源已在队列里时保持原样。 */
    suspend fun enqueueSource(kind: MemorySourceKind, ownerType: String, ownerId: String, sourceRefId: String, text: String, timestamp: Long, now: Long) =
        io { db.memorySourceQueueQueries.insertMemorySource(kind.name, ownerType, ownerId, sourceRefId, text, timestamp, 0, 0, "pending", 0, now, 0, "", "", now) }

    /** 现在可领取的来源，最多 [limit] 条。 */
    suspend fun getPendingSources(now: Long, limit: Int): List<MemorySourceItem> = io {
        // now fills both of the query's time parameters; limit is widened to Long.
        db.memorySourceQueueQueries.getPendingMemorySources(now, now, limit.toLong()).executeAsList().map {
            // MemorySourceKind.valueOf throws for a stored kind name that matches no constant.
            MemorySourceItem(it.id, MemorySourceKind.valueOf(it.sourceKind), it.ownerType, it.ownerId, it.sourceRefId, it.contentText, it.retryCount.toInt(), it.createdAt)
        }
    }

    /** 仍由 [token] 持有时把租约延到 [leaseUntil]。 */
    suspend fun renewMemorySourceLease(id: Long, token: String, leaseUntil: Long) =
        io { db.memorySourceQueueQueries.renewMemorySourceLease(leaseUntil, id, token) }

    /** 交还领取并计一次失败，[nextRetryAt] 之后重试。 */
    suspend fun retryMemorySource(id: Long, token: String, nextRetryAt: Long, error: String) =
        io { db.memorySourceQueueQueries.retryMemorySource(nextRetryAt, error, id, token) }

    /** 放弃该来源，不再领取。 */
    suspend fun failMemorySource(id: Long, token: String, error: String) =
        io { db.memorySourceQueueQueries.failMemorySource(error, id, token) }

    /**
     * Like the other queue updates, this names the row by id and token together.
     */
    suspend fun completeMemorySource(id: Long, token: String) =
        io { db.memorySourceQueueQueries.completeMemorySource(id, token) }

    suspend fun skipMemorySource(id: Long, token: String, reason: String) =
        io { db.memorySourceQueueQueries.skipMemorySource(reason, id, token) }

    /** 交还领取，nextRetryAt 之后可再被领取。 */
    suspend fun releaseMemorySource(id: Long, token: String, nextRetryAt: Long, reason: String) =
        io { db.memorySourceQueueQueries.releaseMemorySource(nextRetryAt, reason, id, token) }
}
