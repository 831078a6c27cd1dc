/*
 * Tracks reply turns through a lease cycle. Candidate ids come from pendingMomentTurnIds or
 * retryableReplyTurnIds. claim takes a turn under a lease token until leaseUntil, and release
 * hands it back under the same token, either for a later retry or as failed. claim and
 * cleanupOrphanedReplyTurns each run two statements in one transaction on Dispatchers.IO. New
 * turns go in through insertIfAbsent.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.ReplyTurnsQueries
import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.ReplyTurn

/**
 * 回复轮次的查询与清理。
 */
class ReplyTurnRepository internal constructor(private val db: RhodesDatabase) {
    /**
     * Inline mapper: its first parameter is named id_ so it does not clash with the id argument,
     * and attemptCount is narrowed to Int.
     */
    suspend fun get(id: String): ReplyTurn? = io {
        db.replyTurnsQueries.getReplyTurn(id) { id_, sessionId, surface, triggerKind, sourceMessageId, autoPlanToken, mode,
                status, attemptCount, nextAttemptAt, leaseToken, leaseUntil, responseMessageId, lastError, createdAt,
                updatedAt, completedAt ->
            ReplyTurn(
                id_, sessionId, surface, triggerKind, sourceMessageId, autoPlanToken, mode, status, attemptCount.toInt(),
                nextAttemptAt, leaseToken, leaseUntil, responseMessageId, lastError, createdAt, updatedAt, completedAt
            )
        }.executeAsOneOrNull()
    }

    /** 回复会话 [sessionId] 里用户消息 [sourceMessageId] 的轮次 id；没有时为 null。 */
    suspend fun idBySource(sessionId: String, sourceMessageId: Long): String? =
        io { db.replyTurnsQueries.getReplyTurnBySource(sessionId, sourceMessageId).executeAsOneOrNull()?.id }

    /** 登记一个不带用户消息的轮次（如自动群聊的一轮）；同 id 或同一自动计划已有轮次时保持原样。 */
    suspend fun create(turn: ReplyTurn) = io { db.replyTurnsQueries.insertIfAbsent(turn) }

    /** 仍待执行或执行中的朋友圈评论回复，旧的在前。 */
    suspend fun pendingMomentTurnIds(): List<String> = io { db.replyTurnsQueries.selectPendingMomentReplyTurns().executeAsList() }

    /** since 之后创建、此刻可以重新领取的手动回复轮次，最多 100 个。 */
    suspend fun retryableReplyTurnIds(now: Long, since: Long): List<String> =
        io { db.replyTurnsQueries.selectRetryableReplyTurns(since, now, 100L).executeAsList() }

    /** 领取到期的轮次（执行中的只在租约过期后）：记下 leaseToken 直到 leaseUntil，返回是否领到。 */
    suspend fun claim(id: String, leaseToken: String, leaseUntil: Long, now: Long): Boolean = io {
        db.transactionWithResult {
            db.replyTurnsQueries.claimReplyTurn(leaseToken, leaseUntil, now, id, now, now)
            // Ownership is checked by token, not by the update's row count, so a turn this token
            // already held also returns true.
            db.replyTurnsQueries.isReplyTurnOwned(id, leaseToken).executeAsOne()
        }
    }

    /** 持有租约时交还轮次，nextAttemptAt 之后可再领取；[fail] 为 true 时记为失败。 */
    suspend fun release(id: String, leaseToken: String, nextAttemptAt: Long, error: String, now: Long, fail: Boolean = false) = io {
        // When fail is true, nextAttemptAt is not passed, so this call gives a failed turn no
        // retry time.
        if (fail) db.replyTurnsQueries.failReplyTurn(now, error, id, leaseToken)
        else db.replyTurnsQueries.releaseReplyTurn(nextAttemptAt, now, error, id, leaseToken)
    }

    /** 删除来源消息已不存在的已完成轮次，返回删除数。 */
    suspend fun cleanupOrphanedReplyTurns(): Int = io {
        db.transactionWithResult {
            // Counted before the delete in the same transaction; this count is returned, not the
            // delete's own result.
            db.replyTurnsQueries.countOrphanedSucceededReplyTurns().executeAsOne().toInt()
                .also { db.replyTurnsQueries.deleteOrphanedSucceededReplyTurns() }
        }
    }
}

/** 登记一个回复轮次，状态为 pending；同一来源消息或同一自动计划已有轮次时保持原样。 */
internal fun ReplyTurnsQueries.insertIfAbsent(turn: ReplyTurn) = with(turn) {
    // Only ten fields are bound; status, attemptCount, lease fields, responseMessageId, lastError
    // and completedAt set on turn are not written.
    insertReplyTurnIfAbsent(id, sessionId, surface, triggerKind, sourceMessageId, autoPlanToken, mode, nextAttemptAt, createdAt, updatedAt)
}
