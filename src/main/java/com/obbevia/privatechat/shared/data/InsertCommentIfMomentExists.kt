/*
 * Inserts a comment only while its moment still exists, returning the new row id. If the moment is
 * gone, it returns null and writes nothing. The check and the insert share one transaction.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MomentComment

internal fun MomentRepository.insertCommentIfMomentExists(comment: MomentComment): Long? =
    db.transactionWithResult {
        val exists = db.momentsQueries
            .getMoment(comment.momentId) { id, _, _, _, _, _, _, _, _ -> id }
            .executeAsOneOrNull() != null
        // Only the moment is checked here; the parent comment id is stored without a lookup.
        if (!exists) return@transactionWithResult null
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
