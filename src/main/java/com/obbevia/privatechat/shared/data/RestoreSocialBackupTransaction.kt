/*
 * Restores backed-up moments, comments and likes in one database transaction, giving every row a
 * new id. Moments go first, with old-to-new ids kept in a map. Comments are inserted only after
 * their parent, so reply links use the new ids. Likes follow. Rows whose moment was not restored
 * are skipped.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike

internal fun MomentRepository.restoreSocialBackupTransaction(
    moments: List<Moment>,
    comments: List<MomentComment>,
    likes: List<MomentLike>,
) {
    db.transaction {
        // Maps each old backup moment id to the row id just inserted; later steps look up momentId
        // here.
        val momentIdMap = mutableMapOf<Long, Long>()
        moments.forEach { moment ->
            db.momentsQueries.insertMoment(
                moment.operatorId,
                moment.operatorName,
                moment.content,
                if (moment.isUserPost) 1L else 0L,
                moment.mentionedOperatorIds,
                moment.likeCount,
                moment.commentCount,
                moment.createdAt
            )
            // Read straight after each insert in the same transaction, so it returns this moment's
            // row.
            momentIdMap[moment.id] = db.momentsQueries.getLastInsertRowId().executeAsOne()
        }

        val commentIdMap = mutableMapOf<Long, Long>()
        val pendingComments = comments.sortedWith(
            MomentCommentIdThenComparator(MomentCommentCreatedAtComparator())
        ).toMutableList()
        // Restore comments only once their parent has been restored, so parent ids can be remapped.
        while (pendingComments.isNotEmpty()) {
            // Takes the first top-level comment, or the first reply whose parent is already
            // mapped. For example, reply 5 to comment 3 waits until 3 becomes row 42, then is
            // stored with parent 42.
            val nextIndex = pendingComments.indexOfFirst { comment ->
                comment.parentCommentId == 0L || commentIdMap.containsKey(comment.parentCommentId)
            }
            // Stops when every remaining comment points at a parent that is missing or never
            // resolves.
            if (nextIndex < 0) break
            val comment = pendingComments.removeAt(nextIndex)
            // A skipped comment's id is never mapped, so its replies end up in the top-level pass
            // below.
            val mappedMomentId = momentIdMap[comment.momentId] ?: continue
            val mappedParentCommentId = if (comment.parentCommentId == 0L) {
                0L
            } else {
                commentIdMap.getValue(comment.parentCommentId)
            }
            db.momentCommentsQueries.insertComment(
                mappedMomentId,
                comment.operatorId,
                comment.operatorName,
                comment.content,
                mappedParentCommentId,
                comment.replyToName,
                comment.createdAt,
                if (comment.isRead) 1L else 0L
            )
            commentIdMap[comment.id] = db.momentCommentsQueries.getLastInsertRowId().executeAsOne()
        }
        // Comments whose parent could not be resolved are restored as top-level comments.
        pendingComments.forEach { comment ->
            val mappedMomentId = momentIdMap[comment.momentId] ?: return@forEach
            // The parent is written as 0, and the new ids are not recorded.
            db.momentCommentsQueries.insertComment(
                mappedMomentId,
                comment.operatorId,
                comment.operatorName,
                comment.content,
                0L,
                comment.replyToName,
                comment.createdAt,
                if (comment.isRead) 1L else 0L
            )
        }

        likes.forEach { like ->
            val mappedMomentId = momentIdMap[like.momentId] ?: return@forEach
            db.momentLikesQueries.insertLike(
                mappedMomentId,
                like.operatorId,
                like.operatorName,
                like.createdAt
            )
        }
        // Runs last, after every like and comment has been inserted.
        db.momentsQueries.backfillLikeCounts()
        db.momentsQueries.backfillCommentCounts()
    }
}
