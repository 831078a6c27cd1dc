/*
 * Checks messages in a session: paging in time order, the session preview, and conditional
 * replacement of a reply. getOrCreateSession must return the same session twice. Messages are
 * ordered by timestamp, then by id. Paging works from a position given as timestamp and id.
 * Preview text is taken from the dialogue field of ai_json content.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.ChatMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionMessagesTest : DataTestBase() {
    /**
     * The session id is left empty here and set with copy when each message is sent.
     */
    private fun msg(id: Long, time: Long, content: String, type: String = "text") =
        ChatMessage(id = id, sessionId = "", senderName = "阿米娅", content = content, type = type, timestamp = time)

    @Test
    fun messagesPageInTimeOrderAndUpdateThePreview() = runBlocking {
        val session = repo.getOrCreateSession("amiya", "阿米娅", "")
        assertEquals(session.id, repo.getOrCreateSession("amiya", "阿米娅", "").id)
        // Same timestamp for 2 and 3: the id breaks the tie.
        listOf(msg(3, 200, "c"), msg(1, 100, "a"), msg(2, 200, "b")).forEach { repo.sendMessage(session.id, it.copy(sessionId = session.id)) }
        repo.sendMessage(session.id, msg(4, 300, """{"dialogue":"博士，早上好。"}""", "ai_json").copy(sessionId = session.id))

        // Messages 2 and 3 share timestamp 200, so 2 comes first by its lower id.
        assertEquals(listOf(1L, 2L, 3L, 4L), repo.getMessagesSync(session.id).map { it.id })
        // Recent messages come newest first and are limited to the count.
        assertEquals(listOf(4L, 3L), repo.getRecentMessagesSync(session.id, 2).map { it.id })
        assertEquals(listOf(4L, 3L), repo.getRecentMessages(session.id, 2).first().map { it.id })
        // Before position (200, 3), newest first: 2, then 1.
        assertEquals(listOf(2L, 1L), repo.getMessagesBefore(session.id, 200, 3, 5).map { it.id })
        // After position (200, 2), oldest first: 3, then 4.
        assertEquals(listOf(3L, 4L), repo.messages.getMessagesAfterPosition(session.id, 200, 2, 5).map { it.id })
        // The preview shows the dialogue text of the JSON reply, not the raw JSON.
        assertEquals("博士，早上好。", repo.getSession(session.id)?.lastMessage)
        assertTrue(repo.getNextMessageId() > 4)

        val reply = repo.getMessageById(4)!!
        assertTrue(repo.messages.replaceReplyIfUnchanged(reply, """{"dialogue":"重说"}"""))
        // The same snapshot is now out of date, since its content was replaced above, so the
        // second replacement is refused.
        assertFalse(repo.messages.replaceReplyIfUnchanged(reply, """{"dialogue":"再说"}"""))
        repo.updateMessageContentAndPreview(session.id, 4, """{"dialogue":"改过"}""", 300)
        // Editing the content also refreshes the session preview.
        assertEquals("改过", repo.getSession(session.id)?.lastMessage)
    }
}
