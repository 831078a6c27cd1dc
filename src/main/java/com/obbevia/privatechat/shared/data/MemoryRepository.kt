/*
 * Reads and writes per-session summary memories, keyed by session and by the type's enum name. The
 * short-term and daily getters share latest(), which asks getLatestMemory for at most one row of a
 * given type. insert is the non-suspending core of saveMemory and is exposed within the module.
 * toMemory turns a row back into Memory and restores the enum from its stored name.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.Memory
import com.obbevia.privatechat.shared.model.MemoryType

/**
 * 会话摘要记忆（短期、每日、长期）的读写。
 */
class MemoryRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getShortTermMemory(sessionId: String): Memory? = latest(sessionId, MemoryType.SHORT_TERM)

    suspend fun getLatestDailyBySession(sessionId: String): Memory? = latest(sessionId, MemoryType.DAILY)

    /**
     * executeAsOneOrNull gives null when the session has no memory of that type.
     */
    private suspend fun latest(sessionId: String, type: MemoryType) =
        io { db.memoriesQueries.getLatestMemory(sessionId, type.name, ::toMemory).executeAsOneOrNull() }

    suspend fun deleteShortTermMemory(sessionId: String) =
        io { db.memoriesQueries.deleteMemoriesByType(sessionId, MemoryType.SHORT_TERM.name) }

    /** 新增一条记忆，id 由库分配。 */
    suspend fun saveMemory(memory: Memory) = io { insert(memory) }

    /**
     * Not wrapped in io, so it runs on the caller's thread without switching dispatcher.
     */
    internal fun insert(memory: Memory) = with(memory) {
        db.memoriesQueries.insertMemory(sessionId, operatorId, type.name, content, keywords, preferences, taboos, createdAt, expiresAt)
    }
}

/**
 * MemoryType.valueOf throws IllegalArgumentException when a stored name matches no constant, so
 * renaming a constant breaks reads of existing rows.
 */
internal fun toMemory(
    id: Long, sessionId: String, operatorId: String, type: String, content: String, keywords: String,
    preferences: String, taboos: String, createdAt: Long, expiresAt: Long,
) = Memory(id, sessionId, operatorId, MemoryType.valueOf(type), content, keywords, preferences, taboos, createdAt, expiresAt)
