/*
 * Data access for chat messages and for display events, which record the order in which each reply
 * segment was revealed. getNextMessageId combines wall-clock time, the table's maximum id and the
 * last id this instance issued, so ids keep rising even when the clock steps back or two calls
 * land in the same millisecond. Paging takes a (timestamp, id) pair, so messages with equal
 * timestamps are ordered by id. insert is the non-suspending write behind restoreMessage, and
 * toChatMessage maps rows back, turning isMe and intimacyChange into Boolean and Int.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.ChatMessage
import kotlinx.coroutines.flow.Flow

/**
 * 聊天消息的读写。分页以 (timestamp, id) 定位，与 chat_messages 的索引同序。
 */
class MessageRepository internal constructor(private val db: RhodesDatabase) {
    private val queries = db.chatMessagesQueries
    /**
     * The last id this instance handed out; it is read and written only under the lock in
     * getNextMessageId.
     */
    private var lastIssuedId = 0L

    /** 下一个消息 id：不小于当前毫秒时间，并大于库里与本进程已发出的所有 id。 */
    suspend fun getNextMessageId(): Long = io {
        // Reading the max and choosing the next id under one lock stops two coroutines on this
        // instance from getting the same id.
        synchronized(this) {
            val max = queries.getMaxId().executeAsOne().MAX ?: 0L
            // Example: at time 1000, with a max of 1500 and lastIssuedId 1600, the id is 1601; a
            // second call still at 1000 gives 1602.
            maxOf(System.currentTimeMillis(), max + 1, lastIssuedId + 1).also { lastIssuedId = it }
        }
    }

    suspend fun getMessageById(id: Long): ChatMessage? =
        io { queries.getMessageById(id, ::toChatMessage).executeAsOneOrNull() }

    /** 会话的全部消息，旧的在前。 */
    suspend fun getMessagesSync(sessionId: String): List<ChatMessage> =
        io { queries.getMessagesBySession(sessionId, ::toChatMessage).executeAsList() }

    /** 最新的 limit 条，新的在前；每次写入消息表后重新发出。 */
    fun getRecentMessages(sessionId: String, limit: Int): Flow<List<ChatMessage>> =
        queries.getRecentMessages(sessionId, limit.toLong(), ::toChatMessage).listFlow()

    /** 最新的 limit 条，新的在前。 */
    suspend fun getRecentMessagesSync(sessionId: String, limit: Int): List<ChatMessage> =
        io { queries.getRecentMessages(sessionId, limit.toLong(), ::toChatMessage).executeAsList() }

    /** 早于 (timestamp, id) 的 limit 条，新的在前。 */
    suspend fun getMessagesBefore(sessionId: String, timestamp: Long, id: Long, limit: Int): List<ChatMessage> =
        io { queries.getMessagesBefore(sessionId, timestamp, timestamp, id, limit.toLong(), ::toChatMessage).executeAsList() }

    /** 晚于 (timestamp, id) 的 limit 条，旧的在前。 */
    suspend fun getMessagesAfterPosition(sessionId: String, timestamp: Long, id: Long, limit: Long): List<ChatMessage> =
        io { queries.getMessagesAfter(sessionId, timestamp, timestamp, id, limit, ::toChatMessage).executeAsList() }

    /** id 在游标之后、时间不早于 restartAt 的消息，旧的在前，最多 limit 条。 */
    suspend fun getMessagesAfterCursor(sessionId: String, cursor: Long, restartAt: Long, limit: Long): List<ChatMessage> =
        io { queries.getMessagesAfterCursor(sessionId, cursor, restartAt, limit, ::toChatMessage).executeAsList() }

    /** 各干员发出的消息数，多的在前；[since] 之前的不计。 */
    suspend fun getMessageCountPerSender(since: Long = 0L): List<SenderCount> = io {
        // A since of 0 or less picks the unfiltered query, so the default counts every message.
        if (since <= 0L) queries.getMessageCountPerSender().executeAsList().map { SenderCount(it.senderName, it.cnt) }
        else queries.getMessageCountPerSenderSince(since).executeAsList().map { SenderCount(it.senderName, it.cnt) }
    }

    suspend fun countMessages(sessionId: String): Long = io { queries.countMessages(sessionId).executeAsOne() }

    /** 原样写回一条消息（备份恢复），不改会话预览。 */
    suspend fun restoreMessage(message: ChatMessage) = io { insert(message) }

    /**
     * The message keeps its own id; isMe is stored as 1/0 and intimacyChange is widened to Long.
     */
    internal fun insert(message: ChatMessage) = with(message) {
        queries.insertMessage(
            id, sessionId, senderId, senderName, content, type, mode, emotion, activity, location, narration,
            segmentGroup, intimacyChange.toLong(), timestamp, if (isMe) 1L else 0L
        )
    }

    suspend fun updateMessageType(id: Long, type: String) = io { queries.updateMessageType(type, id) }

    /** 删除消息及其显示记录。 */
    suspend fun deleteMessage(id: Long) = io {
        // The message and its display events are deleted together, so no event is left pointing at
        // a message that no longer exists.
        db.transaction {
            queries.deleteMessage(id)
            db.chatDisplayEventsQueries.deleteMessageDisplayEvents(id)
        }
    }

    /**
     * partIndex is widened to Long to match the column type.
     */
    suspend fun deleteDisplayEvent(messageId: Long, partIndex: Int) =
        io { db.chatDisplayEventsQueries.deleteDisplayEvent(messageId, partIndex.toLong()) }

    suspend fun deleteMessageDisplayEvents(messageId: Long) =
        io { db.chatDisplayEventsQueries.deleteMessageDisplayEvents(messageId) }

    /** 会话里各段回复的显示顺序。 */
    suspend fun getDisplayEvents(sessionId: String): List<ChatDisplayEvent> = io {
        // segment narrows to Int.
        db.chatDisplayEventsQueries.getDisplayEvents(sessionId) { id, segment, order -> ChatDisplayEvent(id, segment.toInt(), order) }.executeAsList()
    }

    /** 记下一段回复在 revealedAt 显示出来（已记过时不变），返回它的显示顺序：排在会话里之前显示的各段之后。 */
    suspend fun recordDisplayEvent(messageId: Long, segmentIndex: Int, sessionId: String, revealedAt: Long): Long = io {
        val events = db.chatDisplayEventsQueries
        // The lookup and the insert share a transaction, and a segment that already has an order
        // returns it unchanged.
        db.transactionWithResult {
            // A new order is max(revealedAt, session max + 1). Example: revealedAt 5000 with max
            // 7000 gives 7001, and with max 3000 gives 5000, so orders keep rising when reveal
            // times tie or go back.
            events.getDisplayEventOrder(messageId, segmentIndex.toLong()).executeAsOneOrNull()
                ?: maxOf(revealedAt, (events.getNextRevealOrder(sessionId).executeAsOne().MAX ?: 0L) + 1).also {
                    events.insertDisplayEventIfAbsent(messageId, segmentIndex.toLong(), sessionId, it)
                }
        }
    }

    /** 只有库里的内容仍与 original 相同时才换成 content；返回是否已替换。 */
    suspend fun replaceReplyIfUnchanged(original: ChatMessage, content: String): Boolean =
        io { queries.replaceContentIfUnchanged(content, original.id, original.content).value > 0L }
}

/**
 * Columns arrive in query order; any nonzero isMe reads as true.
 */
internal fun toChatMessage(
    id: Long, sessionId: String, senderId: String, senderName: String, content: String, type: String,
    mode: String, emotion: String, activity: String, location: String, narration: String,
    segmentGroup: String, intimacyChange: Long, timestamp: Long, isMe: Long,
) = ChatMessage(
    id, sessionId, senderId, senderName, content, type, mode, emotion, activity, location, narration,
    segmentGroup, intimacyChange.toInt(), timestamp, isMe != 0L
)
