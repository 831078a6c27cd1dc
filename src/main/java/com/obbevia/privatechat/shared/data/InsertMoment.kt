/*
 * Inserts a moment with its counts and mentions as given, storing isUserPost as 1 or 0. It returns
 * the new row id, read in the same transaction.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.Moment

internal fun MomentRepository.insertMoment(moment: Moment): Long =
    db.transactionWithResult {
        db.momentsQueries.insertMoment(
            moment.operatorId,
            moment.operatorName,
            moment.content,
            if (moment.isUserPost) 1 else 0,
            moment.mentionedOperatorIds,
            moment.likeCount,
            moment.commentCount,
            moment.createdAt
        )
        db.momentsQueries.getLastInsertRowId().executeAsOne()
    }
