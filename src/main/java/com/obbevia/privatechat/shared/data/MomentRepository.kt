/*
 * Reads moments, comments and likes, with comments and likes exposed as Flows that re-emit when
 * their tables change. Like and comment counts live on the moment row and are recomputed by
 * backfill queries: after each like, and for comments when refreshCommentCounts is called. Backup
 * restore is delegated to restoreSocialBackupTransaction. insertReplyIntents runs on the caller's
 * thread without io.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike
import com.obbevia.privatechat.shared.model.ReplyTurn
import kotlinx.coroutines.flow.Flow

/**
 * 朋友圈动态、评论与点赞；写入见 InsertMoment、InsertComment 等同包的扩展函数。
 */
class MomentRepository internal constructor(internal val db: RhodesDatabase) {
    suspend fun getMoment(id: Long): Moment? = io { db.momentsQueries.getMoment(id, ::toMoment).executeAsOneOrNull() }

    /** 按时间从新到旧分页。 */
    suspend fun getMomentsPaged(limit: Int, offset: Int): List<Moment> =
        io { db.momentsQueries.getMomentsPaged(limit.toLong(), offset.toLong(), ::toMoment).executeAsList() }

    /** 早于 (createdAt, id) 的 limit 条，新的在前。 */
    suspend fun getMomentsBefore(createdAt: Long, id: Long, limit: Int): List<Moment> =
        io { db.momentsQueries.getMomentsBefore(createdAt, createdAt, id, limit.toLong(), ::toMoment).executeAsList() }

    /** 该动态的评论，旧的在前；评论有写入时重新发出。 */
    fun getComments(momentId: Long): Flow<List<MomentComment>> =
        db.momentCommentsQueries.getComments(momentId, ::toMomentComment).listFlow()

    suspend fun getCommentById(id: Long): MomentComment? =
        io { db.momentCommentsQueries.getCommentById(id, ::toMomentComment).executeAsOneOrNull() }

    /** 该动态的点赞，先点的在前；有新赞时重新发出。 */
    fun getLikes(momentId: Long): Flow<List<MomentLike>> = db.momentLikesQueries.getLikes(momentId, ::MomentLike).listFlow()

    /** 还没读过的评论，新的在前；评论有写入时重新发出。 */
    fun getUnreadComments(): Flow<List<MomentComment>> = db.momentCommentsQueries.getUnreadComments(::toMomentComment).listFlow()

    suspend fun markCommentRead(id: Long) = io { db.momentCommentsQueries.markCommentRead(id) }

    /** 点赞并重算赞数；同一人再赞不另计。 */
    suspend fun likeMoment(momentId: Long, operatorId: String, operatorName: String) = io {
        // The insert and the recount share a transaction, so likeCount cannot lag behind the likes
        // table; the count is recomputed from stored likes, not incremented.
        db.transaction {
            db.momentLikesQueries.insertLike(momentId, operatorId, operatorName, System.currentTimeMillis())
            db.momentsQueries.backfillLikeCounts()
        }
    }

    /** 按库里的评论重算评论数。 */
    suspend fun refreshCommentCounts() = io { db.momentsQueries.backfillCommentCounts() }

    /** 按备份重建动态、评论与点赞，新行的 id 由库重新分配。 */
    suspend fun restoreSocialBackup(moments: List<Moment>, likes: List<MomentLike>, comments: List<MomentComment>) =
        io { restoreSocialBackupTransaction(moments, comments, likes) }

    /** 登记回复轮次；同一来源已有的轮次保持不变。 */
    internal fun insertReplyIntents(turns: List<ReplyTurn>) = turns.forEach { db.replyTurnsQueries.insertIfAbsent(it) }
}

/**
 * Any nonzero isUserPost reads as true.
 */
internal fun toMoment(
    id: Long, operatorId: String, operatorName: String, content: String, isUserPost: Long,
    mentionedOperatorIds: String, likeCount: Long, commentCount: Long, createdAt: Long,
) = Moment(id, operatorId, operatorName, content, isUserPost != 0L, mentionedOperatorIds, likeCount, commentCount, createdAt)

/**
 * Any nonzero isRead reads as true; the other columns pass through in query order.
 */
internal fun toMomentComment(
    id: Long, momentId: Long, operatorId: String, operatorName: String, content: String, parentCommentId: Long,
    replyToName: String, createdAt: Long, isRead: Long,
) = MomentComment(id, momentId, operatorId, operatorName, content, parentCommentId, replyToName, createdAt, isRead != 0L)
