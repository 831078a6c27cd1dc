/*
 * Checks moment comments, the reply turns created with them, and paging through moments. The first
 * test inserts nested comments and checks that the parent must belong to the same moment. It also
 * checks that reply turns are only built once a comment is stored, and that moments page newest
 * first. The second test checks that a reply turn writes its comment only under the lease token it
 * holds, and that a missing source comment cancels the turn.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.ReplyTurn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MomentCommentsTest : DataTestBase() {
    /**
     * Default parent 0 marks a top-level comment.
     */
    private fun comment(momentId: Long, parent: Long = 0, time: Long = 1) =
        MomentComment(momentId = momentId, operatorId = "user", operatorName = "博士", content = "好", parentCommentId = parent, createdAt = time)

    /**
     * Each turn is tied to the comment id it answers.
     */
    private fun turn(id: String, sourceCommentId: Long) = ReplyTurn(
        id, "moment_$sourceCommentId", "moment_comment", "moment", sourceCommentId, "", "online", "pending", 0, 0, "", 0, null, "", 1, 1, 0
    )

    @Test
    fun repliesJoinTheirMomentOnlyWhenTheParentBelongsToIt() = runBlocking {
        val first = repo.moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "晴", createdAt = 1))
        val second = repo.moments.insertMoment(Moment(operatorId = "kaltsit", operatorName = "凯尔希", content = "雨", createdAt = 2))
        val top = repo.moments.insertComment(comment(first))

        // The lambda gets the new comment's id and builds turns from it, so turn t<id> can only
        // exist after the comment is stored.
        val (replyId, turns) = repo.moments.insertCommentWithReplies(comment(first, top, 2)) { listOf(turn("t$it", it)) }!!
        assertEquals(listOf("t$replyId"), repo.replyTurns.pendingMomentTurnIds())
        assertEquals(listOf(top, replyId), repo.getComments(first).first().map { it.id })
        assertEquals(top, repo.getCommentById(replyId)?.parentCommentId)

        // The parent top belongs to the first moment, so the insert into the second moment returns
        // null and never calls the lambda; error() would throw if it did.
        assertNull(repo.moments.insertCommentWithReplies(comment(second, top)) { error("not called") })
        // Moment 99 does not exist, so nothing is written.
        assertNull(repo.moments.insertCommentIfMomentExists(comment(99)))
        assertEquals(1, turns.size)
        // Paging goes newest first: second (createdAt 2) comes before first (createdAt 1).
        assertEquals(listOf(second, first), repo.getMomentsPaged(10, 0).map { it.id })
        // Passing the time and id of second as the cursor returns only the older moment.
        assertEquals(listOf(first), repo.getMomentsBefore(2, second, 10).map { it.id })
    }

    @Test
    fun aReplyTurnWritesItsCommentOnlyWhileItHoldsTheLeaseAndTheSourceExists() = runBlocking {
        val moment = repo.moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "晴"))
        val source = repo.moments.insertComment(comment(moment))
        val turns = wrapper.database.replyTurnsQueries
        // Turn b answers source + 100, a comment id that was never inserted.
        repo.moments.insertReplyIntents(listOf(turn("a", source), turn("b", source + 100)))
        turns.claimReplyTurn("tok", Long.MAX_VALUE, 5, "a", 5, 5)
        turns.claimReplyTurn("tok", Long.MAX_VALUE, 5, "b", 5, 5)

        // The turn is held under tok, so the token other writes nothing.
        assertNull(repo.moments.insertCommentForReplyTurn("a", "other", comment(moment, source), source))
        val written = repo.moments.insertCommentForReplyTurn("a", "tok", comment(moment, source), source)
        assertEquals(source, repo.getCommentById(written!!)?.parentCommentId)
        // A successful write also marks the turn succeeded.
        assertEquals("succeeded", repo.replyTurns.get("a")?.status)

        // The source comment of turn b does not exist, so b is cancelled and writes nothing.
        assertNull(repo.moments.insertCommentForReplyTurn("b", "tok", comment(moment), source + 100))
        assertEquals("cancelled", repo.replyTurns.get("b")?.status)
    }
}
