package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.DataTestBase
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.shared.network.AIService
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.viewmodel.shared.MemoryV2Pipeline
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryPipelineTest : DataTestBase() {
    private fun utils(url: String): SharedUtils {
        settings.putString("provider", "custom")
        settings.putString("custom_url", url)
        settings.putString("api_key", "key")
        return SharedUtils(AIService { false }, settings, repo) { emptyList() }
    }

    /**
     * Each memory is a fact owned by operator amiya from private chat; only the level differs
     * between the two calls, and createdAt 1 is one millisecond after the epoch.
     */
    private suspend fun remember(content: String, level: MemoryLevel) = repo.insertMemoryItem(
        MemoryItem(ownerType = "operator", ownerId = "amiya", memoryLevel = level, memoryType = "fact", sourceKind = MemorySourceKind.PRIVATE_CHAT, content = content, createdAt = 1)
    )

    @Test
    fun aPrivateReplysRequestCarriesWhatTheOperatorRemembers() = ChatApiStandIn().use { standIn ->
        runBlocking {
            // The L1 memory is expected under "你记得的事" and the L3 one under the long-term
            // impression.
            remember("博士喜欢热可可", MemoryLevel.L1)
            remember("博士总是熬夜工作", MemoryLevel.L3)
            val session = repo.getOrCreateSession("amiya", "阿米娅", "")
            val user = ChatMessage(id = repo.getNextMessageId(), sessionId = session.id, senderName = "我", content = "想喝点什么", isMe = true)
            repo.sendMessageAndCreateReplyTurn(
                session.id, user, ReplyTurn("t1", session.id, "private", "manual", user.id, "", "online", "pending", 0, 0, "", 0, null, "", 0, 0, 0)
            )
            assertTrue(ChatViewModel(repo, settings, utils(standIn.chatUrl), this).runReplyTurn("t1"))
            // The first entry of the first request's messages is the system prompt.
            val system = standIn.chatRequests.first()["messages"]!!.jsonArray.first().jsonObject["content"]!!.jsonPrimitive.content
            // Passing system as the assertion message prints the whole prompt if the check fails.
            assertTrue(system, "【你对博士的长期印象】\n博士总是熬夜工作" in system && "【你记得的事】\n- 博士喜欢热可可" in system)
        }
    }

    @Test
    fun anOptionalMemoryContextIsLeftOutOnceThePromptBudgetIsSpent() = runBlocking {
        val now = System.currentTimeMillis()
        // Starts at 0; the later steps set it by hand to place the optional part's start in the
        // past.
        val optionalStart = Ref.LongRef()
        // The prompt began just now and the optional part has no start yet, so the read runs and
        // its text is returned.
        assertEquals("记忆", optionalPromptContext(BuildApiMessagesRelationshipBudget(optionalStart, now)) { "记忆" })
        // The prompt has been built for 30 s: nothing optional is read.
        assertEquals("", optionalPromptContext(BuildApiMessagesPublicMemoryBudget(optionalStart, now - 30_000)) { error("不应读取") })
        // The optional part began 16 s ago, past its own share.
        optionalStart.element = now - 16_000
        assertEquals("", optionalPromptContext(BuildApiMessagesStableImpressionBudget(optionalStart, now)) { error("不应读取") })
        // A read that outlasts what is left is cut off.
        optionalStart.element = System.currentTimeMillis() - 14_800
        // The previous step shows the optional share is under 16 s. That leaves less than 1.2 s
        // after 14.8 s, far short of the 5 s delay, so the empty string comes back instead of the
        // late text.
        assertEquals("", optionalPromptContext(BuildApiMessagesRelationshipBudget(optionalStart, now)) { delay(5_000); "迟到" })
    }

    @Test
    fun aPendingSourceIsRetriedAndClaimedOnce() = runBlocking {
        // Counts the requests, so that the first one can be made to fail and the total checked at
        // the end.
        val requests = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            // The first answer is no JSON array, so that extraction fails and a retry is booked.
            val content = if (requests.incrementAndGet() == 1) "没有" else """[{"type":"preference","content":"博士喜欢热可可","importance":4}]"""
            // Wraps the content in the chat-completion shape, choices[0].message.content.
            val body = buildJsonObject {
                putJsonArray("choices") { add(buildJsonObject { put("index", 0); putJsonObject("message") { put("role", "assistant"); put("content", content) } }) }
            }.toString().encodeToByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val pipeline = MemoryV2Pipeline(repo, settings, utils("http://127.0.0.1:${server.address.port}/v1/chat/completions"))
            repo.insertOperator(Operator("amiya", "阿米娅"))
            val now = System.currentTimeMillis()
            // One private-chat source for amiya with the key string as given and one line of
            // transcript, due now.
            repo.memoryV2.enqueueSource(MemorySourceKind.PRIVATE_CHAT, "operator", "amiya", "s1:epoch0:1-2", "我：我喜欢热可可", now, now)
            // The first pass sends a request, gets "没有" back and returns 0.
            assertEquals(0, pipeline.retryPendingSources())
            val queue = wrapper.database.memorySourceQueueQueries
            // With these arguments the one queued row is returned; executeAsOne throws unless
            // exactly one row comes back.
            val row = queue.getPendingMemorySources(Long.MAX_VALUE, Long.MAX_VALUE, -1).executeAsOne()
            assertEquals("retry_waiting" to 1L, row.status to row.retryCount)
            // Not due yet: nothing is claimed.
            assertEquals(0, pipeline.retryPendingSources())
            // Setting nextRetryAt to 0 directly in the table makes the source due at once.
            wrapper.driver.execute(null, "UPDATE memory_source_queue SET nextRetryAt = 0", 0)
            // Two passes at once: one claims the source, the other finds it taken.
            assertEquals(1, listOf(async { pipeline.retryPendingSources() }, async { pipeline.retryPendingSources() }).awaitAll().sum())
            // Two requests in all, the failed one and the single retry; the pass that found the
            // source taken sent none.
            assertEquals(2, requests.get())
            assertEquals("succeeded", queue.getMemorySourceStatus(row.id).executeAsOne().status)
            // The extracted preference is now stored as one of amiya's memory items.
            assertEquals(listOf("博士喜欢热可可"), repo.memoryV2.getMemoryItemsByOwner("operator", "amiya").map { it.content })
        } finally {
            server.stop(0)
        }
    }
}
