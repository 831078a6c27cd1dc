/*
 * Deletes expired memories and anchors, then, for each data type, removes rows older than a
 * retention window read from settings. All of it runs inside one database transaction, so an
 * exception rolls the whole run back. Each window is a day count stored under a companion key, and
 * a missing or non-positive value leaves that type untouched. restorePermanentMemoryItems is a
 * separate call for when memory items are kept forever.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.settings.SettingsRepository

/**
 * 过期数据清理。保留天数由数据管理页按 prefKey 写入设置，0 表示永久保留。
 */
class CleanupRepository internal constructor(private val db: RhodesDatabase, private val settings: SettingsRepository) {
    /** 删除已过期的记忆和锚点，并删掉超过保留天数的消息、动态（连同评论与点赞）、日记和记忆条目（连同向量）。 */
    suspend fun cleanupExpiredData() = io {
        // One timestamp serves the whole run, so every cutoff and both expiry deletes compare
        // against the same instant.
        val now = System.currentTimeMillis()
        // Turns a day count into an epoch-millisecond cutoff. For example, 7 days gives now -
        // 604,800,000, while 0 or a negative value gives null and that type is skipped.
        // Multiplying the Int by a Long literal keeps the arithmetic in Long.
        fun cutoff(key: String) = settings.getInt(key, 0).takeIf { it > 0 }?.let { now - it * 86_400_000L }
        db.transaction {
            db.memoriesQueries.deleteExpiredMemories(now)
            db.memoryAnchorsQueries.deleteExpiredAnchors(now)
            cutoff(MESSAGES_DAYS)?.let {
                db.chatDisplayEventsQueries.deleteOldDisplayEvents(it)
                db.chatMessagesQueries.deleteMessagesBefore(it)
            }
            cutoff(MOMENTS_DAYS)?.let {
                db.momentsQueries.deleteMomentsBefore(it)
                // Comments and likes whose moment was just deleted are removed in the same
                // transaction.
                db.momentCommentsQueries.deleteOrphanedComments()
                db.momentLikesQueries.deleteOrphanedLikes()
            }
            cutoff(DIARIES_DAYS)?.let { db.diariesQueries.deleteDiariesBefore(it) }
            // Memory items are filtered in memory by createdAt instead of being deleted by one
            // query, so each item's vector row can be deleted first; a blank vectorId means there
            // is no vector.
            cutoff(MEMORY_ITEMS_DAYS)?.let { before ->
                db.memoryItemsQueries.getAllMemoryItems().executeAsList().filter { it.createdAt < before }.forEach {
                    if (it.vectorId.isNotBlank()) db.vectorMemoriesQueries.deleteVectorMemory(it.vectorId)
                    db.memoryItemsQueries.deleteMemoryItem(it.id)
                }
            }
        }
    }

    /** 记忆永久保留时，把标为过期的记忆条目恢复为有效、永不过期。 */
    suspend fun restorePermanentMemoryItems() = io {
        // Long.MAX_VALUE serves as a timestamp that no later comparison against the current time
        // can reach.
        db.memoryItemsQueries.restoreExpiredMemoryItems(Long.MAX_VALUE, System.currentTimeMillis())
    }

    /**
     * Settings keys for the retention day counts. The data-management page writes these same
     * strings, so renaming one stops the saved value from being read.
     */
    companion object {
        const val MESSAGES_DAYS = "clean_days_chat_messages"
        const val MOMENTS_DAYS = "clean_days_moments"
        const val DIARIES_DAYS = "clean_days_diaries"
        const val MEMORY_ITEMS_DAYS = "clean_days_memory_items"
    }
}
