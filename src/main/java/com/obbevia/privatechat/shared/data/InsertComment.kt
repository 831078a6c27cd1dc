/*
 * Inserts one moment comment, storing isRead as 1 or 0, and returns its new row id. The id is read
 * in the same transaction as the insert, so it belongs to this insert.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MomentComment

internal fun MomentRepository.insertComment(comment: MomentComment): Long =
    db.transactionWithResult {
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
        db.momentCommentsQueries.getLastInsertRowId().executeAsOne()
    }
