/*
 * Checks the chat page's message rules: MessageParser's split of a reply into narration and
 * dialogue bubbles, the prompt budget that fails a turn before any request is made, and recalling
 * and regenerating a reply. parse keeps only each bubble's content, segment index and narration
 * flag, and reply builds an "ai_json" message from 阿米娅 at time 2000 unless told otherwise. The
 * recall test builds a fresh ChatViewModel inside a coroutineScope for each action, so each
 * action's launched work finishes before the assertions read the repository.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.DataTestBase
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.network.AIService
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.chat.util.MessageParser
import com.obbevia.privatechat.useChatModel
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatPageRulesTest : DataTestBase() {
    private fun parse(vararg messages: ChatMessage, cutoff: Long = 0L) =
        MessageParser.parse(messages.toList(), false, "阿米娅", "", "", cutoff).map { Triple(it.content, it.segmentIndex, it.isNarration) }

    private fun reply(id: Long, content: String, at: Long = 2000) =
        ChatMessage(id, "s", senderName = "阿米娅", content = content, type = "ai_json", timestamp = at)

    @Test
    fun aReplyIsSplitIntoItsNarrationAndOneBubbleALineOfDialogue() {
        // Narration takes index 0, and the dialogue "博士。\n\n早上好。" yields two bubbles at 1 and 2.
        assertEquals(
            listOf(Triple("她抬起头。", 0, true), Triple("博士。", 1, false), Triple("早上好。", 2, false)),
            parse(reply(1, """{"narration":"她抬起头。","dialogue":"博士。\n\n早上好。"}"""))
        )
        // Given segments keep their index; recalled and empty ones are left out.
        assertEquals(
            listOf(Triple("甲", 0, false), Triple("丙", 3, false)),
            parse(reply(2, """{"segments":[{"content":"甲"},{"content":"乙","recalled":true},{"content":" "},{"content":"丙"}]}"""))
        )
        // Not a reply object: shown whole. Messages before the restart are marked as the old chapter.
        val plain = MessageParser.parse(listOf(reply(3, "不是JSON", at = 10)), false, "阿米娅", "", "", 100).single()
        // The timestamp 10 is below the cutoff of 100, so the message is marked archived.
        assertEquals("不是JSON" to true, plain.content to plain.isArchived)
    }

    @Test
    fun aTurnWhoseOwnMessagePassesThePromptBudgetFailsWithoutBeingSent() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            val session = repo.getOrCreateSession("amiya", "阿米娅", "")
            // 20 000 characters push this single message past the prompt budget.
            val said = ChatMessage(repo.getNextMessageId(), session.id, senderName = "我", content = "长".repeat(20_000), isMe = true)
            repo.sendMessageAndCreateReplyTurn(session.id, said, ReplyTurn("t1", session.id, "private", "manual", said.id, "", "online", "pending", 0, 0, "", 0, null, "", 0, 0, 0))
            val vm = ChatViewModel(repo, settings, SharedUtils(AIService { false }, settings, repo) { emptyList() }, this)
            // Each attempt fails before the request; the third leaves the reason in the chat.
            repeat(3) { vm.runReplyTurn("t1") }
            // The stored reason says the input was not trimmed.
            assertEquals("回复失败：本轮必要内容超过手动上下文上限，请提高上下文上限或开启自动上下文；本轮输入未被裁剪", repo.getMessagesSync(session.id).last().content)
        }
    }

    @Test
    fun recallTakesOneSegmentThenTheWholeReplyAndRegenerateReplacesItInPlace() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        runBlocking {
            val session = repo.getOrCreateSession("amiya", "阿米娅", "")
            val sharedUtils = SharedUtils(AIService { false }, settings, repo) { emptyList() }
            // Each action runs in its own scope, which waits for what the action launched.
            suspend fun act(action: ChatViewModel.() -> Unit) = coroutineScope {
                // The session is set directly on the view model, as the chat page would do when it
                // opens.
                ChatViewModel(repo, settings, sharedUtils, this).apply { _currentSession.value = session }.action()
            }
            // Parsing with cutoff 0 archives nothing; only content is compared.
            suspend fun shown() = MessageParser.parse(repo.getMessagesSync(session.id), false, "", "", "", 0).map { it.content }
            repo.sendMessage(session.id, ChatMessage(1, session.id, senderName = "我", content = "在吗", timestamp = 1000, isMe = true))
            // copy sets the real session id on the built reply.
            repo.sendMessage(session.id, reply(2, """{"dialogue":"在的\n怎么了"}""").copy(sessionId = session.id))

            // The dialogue "在的\n怎么了" holds two segments; recalling segment 0 leaves only "怎么了".
            act { recallMessage(2, 0) }
            assertEquals(listOf("在吗", "怎么了"), shown())
            // A recall marks that session's context for rebuilding.
            assertTrue(settings.getBoolean("context_rebuild_pending_${session.id}"))
            act { regenerate(2) }
            assertEquals(listOf("在吗", "收到：在吗"), shown())
            // The new reply keeps id 2, so it replaced the old one instead of being appended.
            assertEquals(2L, repo.getMessagesSync(session.id).last().id)
            // The last segment left takes the whole reply with it.
            act { recallMessage(2, 0) }
            assertEquals(listOf("在吗"), shown())
        }
    }
}
