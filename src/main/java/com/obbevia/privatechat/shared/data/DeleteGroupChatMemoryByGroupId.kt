/*
 * Removes one group's memory in two steps. First it runs deleteBySource for each matching source
 * ref. Then a single transaction sweeps the remaining vectors, items and queue rows under the same
 * prefix.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MemorySourceKind

    /**
     * 清理本地群聊记忆事实、向量和队列。
     */
    internal suspend fun MemoryV2Repository.deleteGroupChatMemoryByGroupId(groupId: String) {
        // For group g1 the pattern is g1:%, which matches refs such as g1:42.
        val prefix = "$groupId:%"
        val sourceRefIds = db.memoryItemsQueries
            .getSourceRefIdsBySourcePrefix("GROUP_CHAT", prefix)
            .executeAsList()
        sourceRefIds.forEach { sourceRefId ->
            deleteBySource(MemorySourceKind.GROUP_CHAT, sourceRefId)
        }
        db.transaction {
            db.memoryItemsQueries.deleteVectorsBySourcePrefix("GROUP_CHAT", prefix)
            db.memoryItemsQueries.deleteMemoryItemsBySourcePrefix("GROUP_CHAT", prefix)
            db.memorySourceQueueQueries.deleteMemorySourcesBySourcePrefix("GROUP_CHAT", prefix)
            // Runs last, so links to the items deleted just above are already orphaned and get
            // removed.
            db.memoryLinksQueries.deleteOrphanedMemoryLinks()
        }
    }
