/*
 * Runs the private-chat view model against a local chat endpoint. The tests check how a reply turn
 * is carried out, how a lost lease and repeated failures end, how the failure notice's retry runs
 * the turn again, that scheduling one turn twice queues one unit of work, and how context
 * maintenance writes the short-term summary. Each test stores a user message with its pending turn
 * "t1" through pendingTurn, builds the view model with chat, and then drives runReplyTurn,
 * retryReply or runContextMaintenance. The repository and settings come from DataTestBase.
 */
package com.obbevia.privatechat.viewmodel

import android.app.Application
import androidx.work.WorkManager
import com.obbevia.privatechat.automation.ManualReplyScheduler
import com.obbevia.privatechat.shared.data.DataTestBase
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.network.AIService
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest : DataTestBase() {
    /** The view model on the chat model at [url]; its background maintenance runs in [scope]. */
    private fun chat(url: String, scope: CoroutineScope): ChatViewModel {
        // The three settings are written before the view model is built, so its chat calls go to
        // the "custom" provider's URL with a non-empty key; SharedUtilsTest shows that a missing
        // key or URL is reported as a configuration error.
        settings.putString("provider", "custom")
        settings.putString("custom_url", url)
        settings.putString("api_key", "key")
        // Any coroutine the view model launches in the given scope is a child of the test's
        // runBlocking, which waits for it before returning.
        return ChatViewModel(repo, settings, SharedUtils(AIService { false }, settings, repo) { emptyList() }, scope)
    }

    /**
     * Each message takes a fresh id from the repository; isMe chooses the sender name, the user's
     * own or the operator's.
     */
    private suspend fun message(session: ChatSession, text: String, isMe: Boolean) =
        ChatMessage(id = repo.getNextMessageId(), sessionId = session.id, senderName = if (isMe) "我" else "阿米娅", content = text, isMe = isMe)

    /** A stored user message and its pending reply turn "t1". */
    private suspend fun pendingTurn(text: String): ChatSession {
        val session = repo.getOrCreateSession("amiya", "阿米娅", "")
        val userMessage = message(session, text, isMe = true)
        // The message and its turn are stored in one call, so the turn refers to the message id
        // just taken; the turn starts with status "pending".
        repo.sendMessageAndCreateReplyTurn(
            session.id, userMessage,
            ReplyTurn("t1", session.id, "private", "manual", userMessage.id, "", "online", "pending", 0, 0, "", 0, null, "", 0, 0, 0)
        )
        return session
    }

    @Test
    fun aPendingTurnGetsItsReplyFromTheModelAndIsCompleted() = ChatApiStandIn().use { standIn ->
        runBlocking {
            val session = pendingTurn("在吗")
            val vm = chat(standIn.chatUrl, this)
            assertTrue(vm.runReplyTurn("t1"))
            val reply = repo.getMessagesSync(session.id).last()
            assertEquals("ai_json" to "收到：在吗", reply.type to vm.formatPrivateHistoryForPrompt(reply).removePrefix("【台词】"))
            assertEquals("succeeded", repo.replyTurns.get("t1")?.status)
            // A completed turn has nothing left to do.
            assertTrue(vm.runReplyTurn("t1"))
            assertEquals(2, repo.getMessagesSync(session.id).size)
        }
    }

    @Test
    fun aTurnThatLosesItsLeaseWhileTheModelAnswersStoresNothing() = runBlocking {
        val session = pendingTurn("在吗")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler cancels "t1" in the database before it answers, so the reply arrives for a
        // turn that is no longer being run. Port 0 lets the system pick a free port, which is read
        // back from server.address.
        server.createContext("/") { exchange ->
            wrapper.database.replyTurnsQueries.cancelReplyTurn(1, "已撤回", "t1")
            // A well-formed chat completion whose content has a dialogue field, so only the
            // cancellation can keep it from being stored.
            val body = """{"choices":[{"index":0,"message":{"role":"assistant","content":"{\"dialogue\":\"在的\"}"}}]}""".encodeToByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // True even though nothing is stored: the cancelled turn needs no retry.
            assertTrue(chat("http://127.0.0.1:${server.address.port}/v1/chat/completions", this).runReplyTurn("t1"))
        } finally {
            // Stopping in finally releases the port even when the assertion fails.
            server.stop(0)
        }
        // Only the user's message remains, and the status is the cancellation written by the
        // handler, not "succeeded".
        assertEquals(listOf("在吗"), repo.getMessagesSync(session.id).map { it.content })
        assertEquals("cancelled", repo.replyTurns.get("t1")?.status)
    }

    @Test
    fun anUnreachableModelIsRetriedThenReportedAsFailedAndTheNoticesRetryRunsItAgain() = runBlocking {
        val session = pendingTurn("在吗")
        val down = ChatApiStandIn().apply { close() }
        val vm = chat(down.chatUrl, this)
        // False means the turn will be tried again: the first failure puts it back to "pending"
        // with one attempt counted and the error text kept, and it adds no message.
        assertFalse(vm.runReplyTurn("t1"))
        val released = repo.replyTurns.get("t1")!!
        assertEquals("pending" to 1, released.status to released.attemptCount)
        assertTrue(released.lastError.isNotEmpty())
        assertEquals(1, repo.getMessagesSync(session.id).size)
        // The third failed attempt gives up and leaves a failure notice in the chat.
        assertFalse(vm.runReplyTurn("t1"))
        // The third failure returns true: the turn is settled as "failed", so nothing is left to
        // retry automatically.
        assertTrue(vm.runReplyTurn("t1"))
        assertEquals("failed", repo.replyTurns.get("t1")?.status)
        assertEquals(listOf("text", "send_failed"), repo.getMessagesSync(session.id).map { it.type })
        // Once the model is back, the notice's retry runs the failed turn again.
        vm._currentSession.value = session
        ChatApiStandIn(down.port).use {
            vm.retryReply(repo.getMessagesSync(session.id).last().id)
            repeat(500) { if (repo.replyTurns.get("t1")?.status != "succeeded") delay(20) }
        }
        // The notice has been replaced by the reply: still two messages, now text and ai_json.
        assertEquals(listOf("text", "ai_json"), repo.getMessagesSync(session.id).map { it.type })
    }

    @Test
    fun schedulingATurnEnqueuesItsUniqueWorkOnce() {
        // Two calls with the same turn id leave one unique work entry, named "manual-reply-" plus
        // the turn id.
        repeat(2) { ManualReplyScheduler.scheduleTurn(context as Application, "t9") }
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("manual-reply-t9").get().size)
    }

    @Test
    fun contextMaintenanceWritesTheShortTermSummaryFromTheModel() = ChatApiStandIn().use { standIn ->
        runBlocking {
            // The tail setting is 0 for this run; the five user and five operator messages stored
            // below give maintenance something to summarise.
            settings.putInt("private_summary_raw_tail_rounds", 0)
            val session = repo.getOrCreateSession("amiya", "阿米娅", "")
            repeat(5) {
                repo.sendMessage(session.id, message(session, "第${it}句", isMe = true))
                repo.sendMessage(session.id, message(session, "回应$it", isMe = false))
            }
            assertTrue(chat(standIn.chatUrl, this).runContextMaintenance(session))
            assertTrue(repo.getShortTermMemory(session.id)!!.content.startsWith("收到：请把阿米娅与博士私聊的"))
            // The rolling summary status is back to "idle" once the run ends.
            assertEquals("idle", settings.getRollingSummaryStatus(session.id).state)
        }
    }
}
