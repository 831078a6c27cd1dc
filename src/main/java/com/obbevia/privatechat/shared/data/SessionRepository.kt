/*
 * Reads and writes chat session rows on Dispatchers.IO. getOrCreateSession and initPresetGroups
 * each do their check and their insert in one transaction, through the shared insert helper, which
 * runs directly on the calling thread.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.ChatSession
import java.util.UUID

/**
 * 会话列表的读写。
 */
class SessionRepository internal constructor(private val db: RhodesDatabase) {
    suspend fun getSession(id: String): ChatSession? =
        io { db.chatSessionsQueries.getSession(id, ::toChatSession).executeAsOneOrNull() }

    /** 置顶的在前，其余按最近活动排序。 */
    suspend fun getAllSessionsSync(): List<ChatSession> =
        io { db.chatSessionsQueries.getAllSessions(::toChatSession).executeAsList() }

    /** 取与该干员的私聊会话，没有就新建一个。 */
    suspend fun getOrCreateSession(operatorId: String, operatorName: String, avatarUri: String): ChatSession = io {
        // Lookup and insert share one transaction. A new session gets a random UUID id and
        // defaults for everything except operator id, name and avatar, and it is returned without
        // being read back.
        db.transactionWithResult {
            db.chatSessionsQueries.getSessionByOperator(operatorId, ::toChatSession).executeAsOneOrNull()
                ?: ChatSession(UUID.randomUUID().toString(), operatorId, operatorName, avatarUri = avatarUri)
                    .also { insert(it) }
        }
    }

    suspend fun insertSession(session: ChatSession) = io { insert(session) }

    /**
     * No io wrapper, so callers supply the thread or the transaction; isPinned is stored as 1 or
     * 0.
     */
    internal fun insert(session: ChatSession) = with(session) {
        db.chatSessionsQueries.insertSession(
            id, operatorId, operatorName, lastMessage, lastTime, mode, if (isPinned) 1L else 0L,
            unreadCount.toLong(), members, rules, avatarUri, mutedMembers
        )
    }

    suspend fun updateLastMessage(sessionId: String, lastMessage: String, lastTime: Long) =
        io { db.chatSessionsQueries.updateLastMessage(lastMessage, lastTime, sessionId) }

    suspend fun updateSessionMode(sessionId: String, mode: String) =
        io { db.chatSessionsQueries.updateSessionMode(mode, sessionId) }

    /** 重新开始会话时清空列表里的预览，时间记为重新开始的时刻。 */
    suspend fun clearSessionPreview(sessionId: String, restartAt: Long) = updateLastMessage(sessionId, "", restartAt)

    /** 建立尚不存在的预置群聊。 */
    suspend fun initPresetGroups() = io {
        db.transaction {
            PresetRoster.groups.forEach {
                // Checked by id, so an existing preset group keeps any user changes, while one the
                // user deleted comes back on the next call.
                if (db.chatSessionsQueries.getSession(it.id, ::toChatSession).executeAsOneOrNull() == null) insert(it)
            }
        }
    }
}

/**
 * Row mapper: any nonzero isPinned reads as true, and unreadCount is narrowed with toInt.
 */
internal fun toChatSession(
    id: String, operatorId: String, operatorName: String, lastMessage: String, lastTime: Long, mode: String,
    isPinned: Long, unreadCount: Long, members: String, rules: String, avatarUri: String, mutedMembers: String,
) = ChatSession(
    id, operatorId, operatorName, lastMessage, lastTime, mode, isPinned != 0L, unreadCount.toInt(), members,
    rules, avatarUri, mutedMembers
)
