package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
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

    suspend fun getActiveMemoryItemByContent(
        ownerType: String, ownerId: String, level: MemoryLevel, memoryType: String, content: String,
    ): MemoryItem? = io {
        items.getActiveMemoryItemByContent(ownerType, ownerId, level.name, memoryType, content, ActiveMemoryItemByContentMapper::invoke)
            .executeAsList().firstOrNull()
    }

    /** 还没有向量的有效条目，最多 limit 条。 */
    suspend fun getActiveMemoryItemsMissingVector(now: Long, limit: Int): List<MemoryItem> =
        io { items.getActiveMemoryItemsMissingVector(now, limit.toLong(), ActiveMemoryItemsMissingVectorMapper::invoke).executeAsList() }

    /** 新增一条记忆，id 由库分配。 */
    suspend fun insertMemoryItem(item: MemoryItem) = io {
        with(item) {
            items.insertMemoryItem(
                ownerType, ownerId, memoryLevel.name, memoryType, sourceKind.name, sourceRefId, sessionId, content, nickname,
                importance.toLong(), privacy, if (unmetNeed) 1L else 0L, location, emotionValence, eventTime, createdAt, updatedAt,
                expiresAt, status, scheduledTime, action, careType, topicKey, sourceActor, sourceTarget, lastUsedAt,
                usedCount.toLong(), confidence, rawJson, vectorId
            )
        }
    }

    /** 改写一条记忆；旧向量随之删去，之后按新内容重建。 */
    suspend fun updateMemoryItemContent(item: MemoryItem, content: String) = io {
        db.transaction {
            val now = System.currentTimeMillis()
            if (item.vectorId.isNotBlank()) db.vectorMemoriesQueries.deleteVectorMemory(item.vectorId)
            items.updateMemoryItemContent(content, now, item.id)
            items.updateMemoryItemVectorId("", now, item.id)
        }
    }

    /** 删除一条记忆及其向量。 */
    suspend fun deleteMemoryItem(item: MemoryItem) = io {
        db.transaction {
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
            db.memoryLinksQueries.deleteOrphanedMemoryLinks()
        }
    }

    /** 删除该会话产生的全部条目、向量和队列记录。 */
    suspend fun deleteBySession(sessionId: String) = io {
        db.transaction {
            db.vectorMemoriesQueries.deleteVectorsForMemorySession(sessionId)
            items.deleteMemoryItemsBySession(sessionId)
            db.memorySourceQueueQueries.deleteMemorySourcesBySession(sessionId)
            db.memoryLinksQueries.deleteOrphanedMemoryLinks()
        }
    }

    /**
     * 消息被撤回或改写后，删去该会话聊天记录提取出的记忆；提取游标已归零，之后按现有记录重新提取。
     */
    suspend fun invalidateChangedMessage(sessionId: String, changedMessageId: Long) {
        io {
            items.getSourceRefIdsBySourcePrefix(MemorySourceKind.PRIVATE_CHAT.name, "$sessionId:%").executeAsList()
                .forEach { deleteBySource(MemorySourceKind.PRIVATE_CHAT, it) }
            deleteGroupChatMemoryByGroupId(sessionId)
        }
    }

    /** 排入一个待提取的来源（pending）；同样的来源已在队列里时保持原样。 */
    suspend fun enqueueSource(kind: MemorySourceKind, ownerType: String, ownerId: String, sourceRefId: String, text: String, timestamp: Long, now: Long) =
        io { db.memorySourceQueueQueries.insertMemorySource(kind.name, ownerType, ownerId, sourceRefId, text, timestamp, 0, 0, "pending", 0, now, 0, "", "", now) }

    suspend fun completeMemorySource(id: Long, token: String) =
        io { db.memorySourceQueueQueries.completeMemorySource(id, token) }

    suspend fun skipMemorySource(id: Long, token: String, reason: String) =
        io { db.memorySourceQueueQueries.skipMemorySource(reason, id, token) }

    /** 交还领取，nextRetryAt 之后可再被领取。 */
    suspend fun releaseMemorySource(id: Long, token: String, nextRetryAt: Long, reason: String) =
        io { db.memorySourceQueueQueries.releaseMemorySource(nextRetryAt, reason, id, token) }
}
