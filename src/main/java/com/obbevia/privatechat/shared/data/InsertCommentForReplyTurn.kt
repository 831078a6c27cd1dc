/*
 * Stores the comment that completes a reply turn, all in one transaction. The caller must hold the
 * turn's token, and the moment and every referenced comment must still exist. If the token does
 * not match, null is returned and nothing changes. If a source is gone, the turn is cancelled, no
 * comment is written, and null is returned instead of an id.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MomentComment

internal fun MomentRepository.insertCommentForReplyTurn(
    turnId: String,
    token: String,
    comment: MomentComment,
    sourceCommentId: Long?
): Long? =
    db.transactionWithResult {
        // Only the holder of the turn's token may complete it
        val owned = db.replyTurnsQueries
            .isReplyTurnOwned(turnId, token)
            .executeAsOne()
        // A wrong or stale token returns null and leaves the turn as it is.
        if (!owned) return@transactionWithResult null
        val momentExists = db.momentsQueries
            .getMoment(comment.momentId) { id, _, _, _, _, _, _, _, _ -> id }
            .executeAsOneOrNull() != null
        // The ids to check are the parent (only if positive) plus the source comment, with
        // duplicates removed. For example, parent 5 and source 5 give [5], while parent 0 and
        // source null give [], which passes the check.
        val requiredComments = listOfNotNull(
            comment.parentCommentId.takeIf { it > 0 },
            sourceCommentId
        ).distinct()
        // Every referenced comment must still exist and belong to the same moment
        val parentsExist = requiredComments.all { id ->
            db.momentCommentsQueries
                .getCommentById(id) { _, momentId, _, _, _, _, _, _, _ -> momentId }
                .executeAsOneOrNull() == comment.momentId
        }
        // Returning null here does not roll back the cancel, so the turn ends up cancelled with a
        // fixed reason and the current time.
        if (!momentExists || !parentsExist) {
            db.replyTurnsQueries.cancelReplyTurn(
                System.currentTimeMillis(),
                "互动来源已删除",
                turnId
            )
            return@transactionWithResult null
        }

        db.momentCommentsQueries.insertComment(
            comment.momentId,
            comment.operatorId,
            comment.operatorName,
            comment.content,
            comment.parentCommentId,
            comment.replyToName,
            comment.createdAt,
            if (comment.isRead) 1 else 0
        )
        val commentId = db.momentCommentsQueries.getLastInsertRowId().executeAsOne()
        val now = System.currentTimeMillis()
        // The same timestamp goes to both time arguments. Completion comes after the insert, so an
        // insert that throws rolls back and leaves the turn unchanged.
        db.replyTurnsQueries.completeReplyTurn(now, now, turnId, token)
        commentId
    }
