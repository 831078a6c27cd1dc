/*
 * Checks how reply turns for manual messages move through their states. A turn is created with its
 * user message and is retryable until claimed. Only the holder of its lease can finish it with a
 * reply. Succeeded turns whose source message was deleted are removed by cleanup.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ReplyTurn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyTurnsTest : DataTestBase() {
    private fun userMessage(id: Long) = ChatMessage(id = id, sessionId = "s", senderName = "我", content = "在吗", timestamp = 100, isMe = true)
    /**
     * Times are 100 throughout, which the since filters below are measured against.
     */
    private fun manualTurn(id: String, source: Long) =
        ReplyTurn(id, "s", "private", "manual", source, "", "online", "pending", 0, 100, "", 0, null, "", 100, 100, 0)

    @Test
    fun aManualTurnIsRetryableUntilItsLeaseHolderCompletesIt() = runBlocking {
        repo.sendMessageAndCreateReplyTurn("s", userMessage(1), manualTurn("t1", 1))
        // The same source message does not get a second turn.
        repo.sendMessageAndCreateReplyTurn("s", userMessage(1), manualTurn("t2", 1))
        // The turn's time 100 is at or after since 0, so t1 is listed; since 101 excludes it.
        assertEquals(listOf("t1"), repo.retryableReplyTurnIds(now = 200, since = 0))
        assertEquals(emptyList<String>(), repo.retryableReplyTurnIds(now = 200, since = 101))

        wrapper.database.replyTurnsQueries.claimReplyTurn("lease", 1_000, 200, "t1", 200, 200)
        // Once claimed, t1 is no longer retryable.
        assertEquals(emptyList<String>(), repo.retryableReplyTurnIds(now = 500, since = 0))
        val reply = ChatMessage(id = 2, sessionId = "s", senderName = "阿米娅", content = "在的", timestamp = 300)
        // A token other than the lease holder's fails and, as the next line shows, writes no
        // reply.
        assertFalse(repo.sendReplyAndCompleteTurn("s", reply, "t1", "stale", 300))
        assertEquals(listOf(1L), repo.getMessagesSync("s").map { it.id })
        assertTrue(repo.sendReplyAndCompleteTurn("s", reply, "t1", "lease", 300))
        assertEquals("succeeded", repo.replyTurns.get("t1")?.status)
        assertEquals(listOf(1L, 2L), repo.getMessagesSync("s").map { it.id })
    }

    @Test
    fun succeededTurnsWhoseSourceMessageIsGoneAreCleanedUp() = runBlocking {
        listOf(1L, 2L).forEach {
            repo.sendMessageAndCreateReplyTurn("s", userMessage(it), manualTurn("t$it", it))
            wrapper.database.replyTurnsQueries.claimReplyTurn("lease", 1_000, 200, "t$it", 200, 200)
            // Each turn is claimed and completed, so both end up succeeded before cleanup runs.
            repo.sendReplyAndCompleteTurn("s", userMessage(it + 10), "t$it", "lease", 300)
        }
        repo.deleteMessage(1)
        // Only t1 lost its source message, so cleanup removes one turn and keeps t2.
        assertEquals(1, repo.cleanupOrphanedReplyTurns())
        assertEquals(null, repo.replyTurns.get("t1"))
        assertEquals("succeeded", repo.replyTurns.get("t2")?.status)
    }
}
