/*
 * Single data entry point for the app. It opens sub-repositories on one shared database and mostly
 * forwards calls to them. Writes that touch several tables run here inside one db.transaction, so
 * they commit or roll back together: sending a message also updates the session preview, a reply
 * is written only while its turn's lease is held, and restoring an archive replaces messages and
 * short-term memory at once. The private helpers send, preview and insertSegment do no io or
 * transaction of their own.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.Chat_archives
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.model.ChatHistorySegment
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Diary
import com.obbevia.privatechat.shared.model.DispatchRecord
import com.obbevia.privatechat.shared.model.Memory
import com.obbevia.privatechat.shared.model.MemoryAnchor
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.Relationship
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.settings.SettingsRepository

/**
 * 应用唯一的数据入口：各分库共用一个数据库，跨表的写入在这里放进同一个事务。
 */
class ChatRepository(databaseWrapper: DatabaseWrapper, settings: SettingsRepository) {
    /**
     * The generated database object that every sub-repository below receives, so they all read and
     * write the same tables.
     */
    private val db = databaseWrapper.database
    /**
     * Kept next to db and visible only inside the module.
     */
    internal val driver = databaseWrapper.driver

    /**
     * Each sub-repository is built once with this repository and shares its database; only cleanup
     * also gets the settings.
     */
    val operators = OperatorRepository(db)
    val sessions = SessionRepository(db)
    val messages = MessageRepository(db)
    val memories = MemoryRepository(db)
    val anchors = AnchorRepository(db)
    val relationships = RelationshipRepository(db)
    val moments = MomentRepository(db)
    val diaries = DiaryRepository(db)
    val dispatches = DispatchRepository(db)
    val mahjong = MahjongRepository(db)
    val cleanup = CleanupRepository(db, settings)
    val knowledgeBases = KnowledgeBaseRepository(db)
    val replyTurns = ReplyTurnRepository(db)
    val memoryV2 = MemoryV2Repository(db)
    val dailyDeliveries = DailyDeliveryRepository(db)

    // ── 干员 ──
    suspend fun getOperator(id: String) = operators.getOperator(id)
    suspend fun getAllOperatorsSync() = operators.getAllOperatorsSync()
    suspend fun insertOperator(operator: Operator) = operators.insertOperator(operator)
    suspend fun deleteOperator(id: String) = operators.deleteOperator(id)
    suspend fun insertPresetOperators() = operators.insertPresetOperators()
    suspend fun ensurePresetOperators(deletedPresetIds: Set<String>) = operators.ensurePresetOperators(deletedPresetIds)
    suspend fun recoverMissingOperatorsFromSessions() = operators.recoverMissingOperatorsFromSessions()
    suspend fun syncOperatorName(id: String, name: String) = operators.syncOperatorName(id, name)
    suspend fun syncOperatorAvatar(id: String, avatarUri: String) = operators.syncOperatorAvatar(id, avatarUri)
    /**
     * Gift records have no sub-repository; these three calls use the generated queries directly
     * through io.
     */
    suspend fun deleteGiftsByOperator(operatorId: String) = io { db.giftRecordsQueries.deleteByOperator(operatorId) }
    suspend fun getGiftsByOperator(operatorId: String) = io { db.giftRecordsQueries.getByOperator(operatorId).executeAsList() }
    suspend fun insertGift(operatorId: String, imageUri: String, giftName: String, senderName: String, createdAt: Long) =
        io { db.giftRecordsQueries.insert(null, operatorId, imageUri, giftName, senderName, createdAt) }

    // ── 关系 ──
    suspend fun getRelationships(operatorId: String) = relationships.getRelationships(operatorId)
    suspend fun insertRelationship(relationship: Relationship) = relationships.insertRelationship(relationship)
    suspend fun replaceRelationships(operatorId: String, list: List<Relationship>) = relationships.replaceRelationships(operatorId, list)
    suspend fun migrateOldRelationships() = relationships.migrateOldRelationships()

    // ── 会话 ──
    suspend fun getSession(id: String) = sessions.getSession(id)
    suspend fun getAllSessionsSync() = sessions.getAllSessionsSync()
    suspend fun getOrCreateSession(operatorId: String, operatorName: String, avatarUri: String) =
        sessions.getOrCreateSession(operatorId, operatorName, avatarUri)
    suspend fun insertSession(session: ChatSession) = sessions.insertSession(session)
    suspend fun updateLastMessage(sessionId: String, lastMessage: String, lastTime: Long) =
        sessions.updateLastMessage(sessionId, lastMessage, lastTime)
    suspend fun updateSessionMode(sessionId: String, mode: String) = sessions.updateSessionMode(sessionId, mode)
    suspend fun clearSessionPreview(sessionId: String, restartAt: Long) = sessions.clearSessionPreview(sessionId, restartAt)
    suspend fun initPresetGroups() = sessions.initPresetGroups()

    /** 删除自检留下的会话，连同其消息、显示记录、回复轮次与归档。 */
    suspend fun deleteDiagnosticSession(id: String) = io {
        // All six deletes commit together. Display events, messages, reply turns, archives and
        // history segments go before the session row, and a failure midway rolls everything back.
        db.transaction {
            db.chatDisplayEventsQueries.deleteSessionDisplayEvents(id)
            db.chatMessagesQueries.deleteMessagesBySession(id)
            db.replyTurnsQueries.deleteReplyTurnsBySession(id)
            db.chatArchivesQueries.deleteArchivesBySession(id)
            db.chatArchivesQueries.deleteHistorySegmentsBySession(id)
            db.chatSessionsQueries.deleteSession(id)
        }
    }

    // ── 消息 ──
    suspend fun getNextMessageId() = messages.getNextMessageId()
    suspend fun getMessageById(id: Long) = messages.getMessageById(id)
    suspend fun getMessagesSync(sessionId: String) = messages.getMessagesSync(sessionId)
    /**
     * Not suspending and not wrapped in io; it returns whatever messages.getRecentMessages builds.
     */
    fun getRecentMessages(sessionId: String, limit: Int) = messages.getRecentMessages(sessionId, limit)
    suspend fun getRecentMessagesSync(sessionId: String, limit: Int) = messages.getRecentMessagesSync(sessionId, limit)
    suspend fun getMessagesBefore(sessionId: String, timestamp: Long, id: Long, limit: Int) =
        messages.getMessagesBefore(sessionId, timestamp, id, limit)
    suspend fun getMessagesAfterCursor(sessionId: String, cursor: Long, restartAt: Long, limit: Long) =
        messages.getMessagesAfterCursor(sessionId, cursor, restartAt, limit)
    suspend fun countMessages(sessionId: String) = messages.countMessages(sessionId)
    suspend fun restoreMessage(message: ChatMessage) = messages.restoreMessage(message)
    suspend fun updateMessageType(id: Long, type: String) = messages.updateMessageType(id, type)
    suspend fun deleteMessage(id: Long) = messages.deleteMessage(id)
    suspend fun deleteDisplayEvent(messageId: Long, partIndex: Int) = messages.deleteDisplayEvent(messageId, partIndex)
    suspend fun deleteMessageDisplayEvents(messageId: Long) = messages.deleteMessageDisplayEvents(messageId)
    suspend fun getDisplayEvents(sessionId: String) = messages.getDisplayEvents(sessionId)
    suspend fun recordDisplayEvent(messageId: Long, segmentIndex: Int, sessionId: String, revealedAt: Long) =
        messages.recordDisplayEvent(messageId, segmentIndex, sessionId, revealedAt)

    /** 写入消息，并把它设为会话列表里的预览。 */
    suspend fun sendMessage(sessionId: String, message: ChatMessage) = io { db.transaction { send(sessionId, message) } }

    /**
     * Needs a surrounding transaction: the message insert and the preview update are atomic only
     * because each caller here opens one.
     */
    private fun send(sessionId: String, message: ChatMessage) {
        messages.insert(message)
        // The preview time is the message's own timestamp.
        db.chatSessionsQueries.updateLastMessage(preview(message), message.timestamp, sessionId)
    }

    /**
     * Example: a 120-character text message previews as its first 50 characters; an ai_json
     * message previews as up to 50 characters of its readable text, or as an empty string when
     * none can be extracted.
     */
    private fun preview(message: ChatMessage) =
        if (message.type == "ai_json") AiReplyPreview.extract(message.content, 50).orEmpty() else message.content.take(50)

    /** 用户消息与它要等的回复轮次一起写入。 */
    suspend fun sendMessageAndCreateReplyTurn(sessionId: String, message: ChatMessage, turn: ReplyTurn) = io {
        // Either both the message and the reply turn are written, or neither is.
        db.transaction {
            send(sessionId, message)
            db.replyTurnsQueries.insertIfAbsent(turn)
        }
    }

    /** 仍持有租约时写入回复并完成轮次；租约已被别处接手则什么也不写，返回 false。 */
    suspend fun sendReplyAndCompleteTurn(
        sessionId: String, message: ChatMessage, turnId: String, leaseToken: String, now: Long,
    ): Boolean = io {
        // transactionWithResult returns the block's Boolean, and return@transactionWithResult
        // false ends the block early.
        db.transactionWithResult {
            // Checked inside the transaction and before any write: a token that no longer owns the
            // turn returns false with the message unsent.
            if (!db.replyTurnsQueries.isReplyTurnOwned(turnId, leaseToken).executeAsOne()) return@transactionWithResult false
            send(sessionId, message)
            // The same now value fills both timestamps that completeReplyTurn takes.
            db.replyTurnsQueries.completeReplyTurn(now, now, turnId, leaseToken)
            true
        }
    }

    /** 改写一条消息的内容；它若是会话最新的消息，预览随之更新。 */
    suspend fun updateMessageContentAndPreview(sessionId: String, messageId: Long, content: String, timestamp: Long) = io {
        db.transaction {
            db.chatMessagesQueries.updateMessageContent(content, messageId)
            // Re-reads the single newest message after the content change, mapped with
            // toChatMessage, so the preview is built from the new text.
            val latest = db.chatMessagesQueries.getRecentMessages(sessionId, 1L, ::toChatMessage).executeAsOneOrNull()
            // Editing an older message leaves the preview alone; when the edit does apply, the
            // passed timestamp replaces the preview time.
            if (latest?.id == messageId) db.chatSessionsQueries.updateLastMessage(preview(latest), timestamp, sessionId)
        }
    }

    // ── 归档 ──
    suspend fun getChatArchive(id: String): Chat_archives? = io { db.chatArchivesQueries.getArchive(id).executeAsOneOrNull() }
    /**
     * Writes one history segment on its own, outside any transaction.
     */
    suspend fun saveChatHistorySegment(segment: ChatHistorySegment) = io { insertSegment(segment) }
    /** 会话的存档，新的在前；存档有改动时再发一次。 */
    fun getChatArchives(sessionId: String) = db.chatArchivesQueries.getArchivesBySession(sessionId).listFlow()
    suspend fun getPendingChatArchives(): List<Chat_archives> = io { db.chatArchivesQueries.getPendingArchives().executeAsList() }
    suspend fun insertChatArchive(archive: Chat_archives) = io {
        // Twelve columns are passed by position from the archive's own properties.
        with(archive) { db.chatArchivesQueries.insertArchive(id, sessionId, operatorId, title, note, mode, messagesJson, summary, stateJson, status, createdAt, updatedAt) }
    }
    /** 写入摘要，存档随之可读取。 */
    suspend fun completeChatArchive(id: String, summary: String) =
        io { db.chatArchivesQueries.updateArchiveSummary(summary, "ready", System.currentTimeMillis(), id) }
    /**
     * Renaming also sets the update time to the current wall-clock time.
     */
    suspend fun renameChatArchive(id: String, title: String) = io { db.chatArchivesQueries.updateArchiveTitle(title, System.currentTimeMillis(), id) }
    suspend fun deleteChatArchive(id: String) = io { db.chatArchivesQueries.deleteArchive(id) }
    suspend fun getHistorySegments(sessionId: String): List<ChatHistorySegment> = io {
        // The row's own session column is ignored, and the requested sessionId is used for every
        // segment.
        db.chatArchivesQueries.getHistorySegmentsBySession(sessionId) { id, _, title, reason, messagesJson, createdAt ->
            ChatHistorySegment(id, sessionId, title, reason, messagesJson, createdAt)
        }.executeAsList()
    }

    /**
     * Has no io wrapper, so it runs on the caller's thread and inside the caller's transaction.
     */
    private fun insertSegment(segment: ChatHistorySegment) = with(segment) {
        db.chatArchivesQueries.insertHistorySegment(id, sessionId, title, reason, messagesJson, createdAt)
    }

    /** 用存档替换会话的当前篇章：旧篇章先存为历史段，消息与短期记忆换成存档里的。 */
    suspend fun restoreChatArchive(
        sessionId: String, operatorId: String, historySegment: ChatHistorySegment?, messages: List<ChatMessage>,
        shortTermMemory: Memory,
    ) = io {
        // Order inside the transaction: the outgoing chapter is saved first, then display events
        // and messages are cleared, the archive's messages are inserted, and short-term memory is
        // replaced. A failure at any step leaves the session as it was.
        db.transaction {
            historySegment?.let { insertSegment(it) }
            db.chatDisplayEventsQueries.deleteSessionDisplayEvents(sessionId)
            db.chatMessagesQueries.deleteMessagesBySession(sessionId)
            // Each message is re-keyed to this session; this@ChatRepository is needed because the
            // messages parameter shadows the repository property.
            messages.forEach { this@ChatRepository.messages.insert(it.copy(sessionId = sessionId)) }
            // Deletes by the memory's type name, so the session's other memory types survive the
            // restore.
            db.memoriesQueries.deleteMemoriesByType(sessionId, shortTermMemory.type.name)
            // The memory is bound to this session and operator, whatever ids it arrived with.
            memories.insert(shortTermMemory.copy(sessionId = sessionId, operatorId = operatorId))
        }
    }

    // ── 记忆 ──
    suspend fun getShortTermMemory(sessionId: String) = memories.getShortTermMemory(sessionId)
    suspend fun deleteShortTermMemory(sessionId: String) = memories.deleteShortTermMemory(sessionId)
    suspend fun getLatestDailyBySession(sessionId: String) = memories.getLatestDailyBySession(sessionId)
    suspend fun saveMemory(memory: Memory) = memories.saveMemory(memory)
    suspend fun saveAnchor(anchor: MemoryAnchor) = anchors.saveAnchor(anchor)
    suspend fun enforceAnchorRetain(operatorId: String, keep: Int) = anchors.enforceAnchorRetain(operatorId, keep)
    suspend fun insertMemoryItem(item: MemoryItem) = memoryV2.insertMemoryItem(item)
    suspend fun deleteMemoryV2BySession(sessionId: String) = memoryV2.deleteBySession(sessionId)
    suspend fun completeMemorySource(id: Long, token: String) = memoryV2.completeMemorySource(id, token)
    suspend fun skipMemorySource(id: Long, token: String, reason: String) = memoryV2.skipMemorySource(id, token, reason)
    suspend fun releaseMemorySource(id: Long, token: String, nextRetryAt: Long, reason: String) =
        memoryV2.releaseMemorySource(id, token, nextRetryAt, reason)

    // ── 朋友圈 ──
    suspend fun getMoment(id: Long) = moments.getMoment(id)
    suspend fun getMomentsPaged(limit: Int, offset: Int) = moments.getMomentsPaged(limit, offset)
    suspend fun getMomentsBefore(createdAt: Long, id: Long, limit: Int) = moments.getMomentsBefore(createdAt, id, limit)
    fun getComments(momentId: Long) = moments.getComments(momentId)
    suspend fun getCommentById(id: Long) = moments.getCommentById(id)
    /**
     * this.moments picks the repository, because the parameter named moments shadows it.
     */
    suspend fun restoreSocialBackup(moments: List<Moment>, likes: List<MomentLike>, comments: List<MomentComment>) =
        this.moments.restoreSocialBackup(moments, likes, comments)

    // ── 日记、派遣、麻将 ──
    suspend fun insertDiary(diary: Diary) = diaries.insertDiary(diary)
    suspend fun getDispatch(id: String) = dispatches.getDispatch(id)
    suspend fun insertDispatch(record: DispatchRecord) = dispatches.insertDispatch(record)
    suspend fun getMahjongSave() = mahjong.getMahjongSave()

    // ── 回复轮次与清理 ──
    suspend fun cleanupOrphanedReplyTurns() = replyTurns.cleanupOrphanedReplyTurns()
    suspend fun retryableReplyTurnIds(now: Long, since: Long) = replyTurns.retryableReplyTurnIds(now, since)
    /**
     * Forwards to the one sub-repository that was also given the settings.
     */
    suspend fun cleanupExpiredData() = cleanup.cleanupExpiredData()
}
