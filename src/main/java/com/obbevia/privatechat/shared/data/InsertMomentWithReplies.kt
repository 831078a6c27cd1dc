/*
 * Inserts a moment, builds reply turns from its new id, and stores them through
 * insertReplyIntents, all in one transaction. It returns the id together with the turns. Unlike
 * the comment variants, it runs no existence checks and never returns null.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.ReplyTurn

internal fun MomentRepository.insertMomentWithReplies(
    moment: Moment,
    makeReplies: (Long) -> List<ReplyTurn>
): Pair<Long, List<ReplyTurn>> =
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
        val momentId = db.momentsQueries.getLastInsertRowId().executeAsOne()
        // The turns can only be built once the id exists. A throw from makeReplies or
        // insertReplyIntents rolls back the moment as well.
        val turns = makeReplies(momentId)
        insertReplyIntents(turns)
        momentId to turns
    }
