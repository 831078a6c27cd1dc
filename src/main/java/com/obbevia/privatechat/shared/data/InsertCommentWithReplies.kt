/*
 * Inserts a comment, then builds reply turns from its new id and stores them, all in one
 * transaction, returning the id and turns as a pair. If the moment or the parent comment is
 * missing, it returns null and writes nothing.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.ReplyTurn

internal fun MomentRepository.insertCommentWithReplies(
    comment: MomentComment,
    makeReplies: (Long) -> List<ReplyTurn>
): Pair<Long, List<ReplyTurn>>? =
    db.transactionWithResult {
        val exists = db.momentsQueries
            .getMoment(comment.momentId) { id, _, _, _, _, _, _, _, _ -> id }
            .executeAsOneOrNull() != null
        // A reply's parent comment must belong to the same moment
        val parentExists = comment.parentCommentId == 0L ||
            db.momentCommentsQueries
                .getCommentById(comment.parentCommentId) { _, momentId, _, _, _, _, _, _, _ -> momentId }
                .executeAsOneOrNull() == comment.momentId
        // A parent id of 0 always passes this check. For example, parent 7 belonging to moment 3
        // fails when the comment targets moment 4.
        if (!exists || !parentExists) return@transactionWithResult null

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
        // makeReplies runs inside the transaction with the new id. If it or insertReplyIntents
        // throws, the comment insert is rolled back too.
        val turns = makeReplies(commentId)
        insertReplyIntents(turns)
        commentId to turns
    }
