/*
 * Exercises AIService against local HTTP servers: ChatApiStandIn for the OpenAI-style chat path,
 * and JDK HttpServer instances where timing or body shape must be controlled. The tests compare
 * streamed and whole replies and check that provider error payloads become exceptions. They also
 * check that streamed pieces reach the collector as they arrive, which request types ask deepseek
 * for thinking, and that google gets its own URL, header and body.
 */
package com.obbevia.privatechat.shared.network

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ThinkingParam
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIServiceTest {
    private val standIn = ChatApiStandIn()
    /**
     * thinkingEnabled is a lambda, true here. The thinking test builds a second service returning
     * false to show that the flag overrides the request type.
     */
    private val service = AIService(thinkingEnabled = { true })

    @After
    fun stop() = standIn.close()

    private fun stream(messages: List<AiMessage>) =
        service.streamChat("custom", standIn.chatUrl, "stand-in", messages, 0.7, "key")

    private suspend fun complete(messages: List<AiMessage>) =
        service.chatCompletion("custom", standIn.chatUrl, "stand-in", messages, "key", "Memory")

    @Test
    fun streamedReplyIsAssembledFromChunks() = runBlocking {
        val messages = listOf(AiMessage("system", "你是助手"), AiMessage("user", "今天 罗德岛 的天气\n怎么样？"))
        val pieces = stream(messages).toList()
        val whole = complete(messages).choices!!.single().message!!.content
        // More than one piece shows the reply really came in chunks. The joined pieces matching
        // the whole completion shows that chunk boundaries add or drop nothing, the space and
        // newline included.
        assertTrue(pieces.size > 1)
        assertTrue(whole.endsWith("今天 罗德岛 的天气\n怎么样？"))
        assertEquals(whole, pieces.joinToString(""))
    }

    @Test
    fun providerErrorPayloadBecomesAnError() = runBlocking {
        val tooLong = listOf(AiMessage("user", "长".repeat(40_000)))
        val streamed = runCatching { stream(tooLong).toList() }.exceptionOrNull()
        // The streamed path raises an error carrying the provider's message, and the plain path
        // also prefixes that message with the HTTP status.
        assertTrue(streamed?.message.orEmpty().contains("超过上下文上限"))
        val plain = runCatching { complete(tooLong) }.exceptionOrNull()
        assertTrue(plain?.message.orEmpty().startsWith("API error 400: "))
        assertTrue(plain?.message.orEmpty().contains("超过上下文上限"))
    }

    @Test
    fun aStreamedChunkReachesTheCollectorBeforeTheReplyEnds() = runBlocking {
        // Counted down by the collector's onEach on the first piece. The handler waits up to 5
        // seconds on it before choosing its second piece.
        val firstSeen = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            fun send(text: String) = exchange.responseBody.run { write("data: $text\n\n".encodeToByteArray()); flush() }
            // A response length of 0 makes HttpServer use chunked encoding, which leaves the body
            // open for the pieces written later.
            exchange.sendResponseHeaders(200, 0)
            send("""{"choices":[{"delta":{"content":"早"}}]}""")
            // The second piece tells whether the first one had reached the collector by then.
            val next = if (firstSeen.await(5, TimeUnit.SECONDS)) "上好" else "迟到"
            send("""{"choices":[{"delta":{"content":"$next"}}]}""")
            send("[DONE]")
            exchange.close()
        }
        server.start()
        val pieces = try {
            service.streamChat("custom", "http://127.0.0.1:${server.address.port}/v1/chat", "m", listOf(AiMessage("user", "早")), 0.7, "key")
                .onEach { firstSeen.countDown() }.toList()
        } finally {
            server.stop(0)
        }
        // Only 上好 passes, which proves the first piece was emitted before the response ended.
        // [DONE] ends the flow and is not emitted itself.
        assertEquals(listOf("早", "上好"), pieces)
    }

    @Test
    fun thinkingIsAskedForOnlyForAllowedRequestTypes() {
        val messages = listOf(AiMessage("user", "hi"))
        fun thinking(service: AIService, provider: String, type: String) =
            service.completionRequest(provider, "deepseek-v4-flash", messages, type, 0.7, null).thinking
        // For deepseek, Chat#amiya and Diary enable thinking while plain Chat and Memory disable
        // it. A false flag disables it too, and the custom provider gets no thinking field at all.
        assertEquals(ThinkingParam("enabled"), thinking(service, "deepseek", "Chat#amiya"))
        assertEquals(ThinkingParam("enabled"), thinking(service, "deepseek", "Diary"))
        assertEquals(ThinkingParam("disabled"), thinking(service, "deepseek", "Chat"))
        assertEquals(ThinkingParam("disabled"), thinking(service, "deepseek", "Memory"))
        assertEquals(ThinkingParam("disabled"), thinking(AIService { false }, "deepseek", "Chat#amiya"))
        assertNull(thinking(service, "custom", "Chat#amiya"))
    }

    @Test
    fun googleIsSentItsOwnBodyShapeAndItsReplyIsRead() = runBlocking {
        var seen = Triple("", "", "")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            seen = Triple(exchange.requestURI.path, exchange.requestHeaders.getFirst("X-Goog-Api-Key"), exchange.requestBody.readBytes().decodeToString())
            val reply = """{"candidates":[{"content":{"role":"model","parts":[{"text":"你"},{"text":"好"}]},"finishReason":"STOP"}],
                "usageMetadata":{"promptTokenCount":5,"candidatesTokenCount":2,"totalTokenCount":7}}""".encodeToByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        val messages = listOf(AiMessage("system", "你是助手"), AiMessage("user", "在吗"), AiMessage("assistant", "在"), AiMessage("user", "你好"))
        val reply = try {
            // The base URL ends at /v1beta/models. The service appends the model name and
            // :generateContent and sends the key in X-Goog-Api-Key, as the first assertion below
            // checks.
            service.chatCompletion("google", "http://127.0.0.1:${server.address.port}/v1beta/models", "gemini-2.5-flash", messages, "g-key", "Chat", 0.5, 64)
        } finally {
            server.stop(0)
        }
        assertEquals("/v1beta/models/gemini-2.5-flash:generateContent" to "g-key", seen.first to seen.second)
        // The system message moves out of contents into system_instruction, assistant becomes
        // model, and 0.5 and 64 reappear as temperature and maxOutputTokens. Both sides are
        // parsed, so spacing and key order do not matter.
        val expected = """{"contents":[{"role":"user","parts":[{"text":"在吗"}]},{"role":"model","parts":[{"text":"在"}]},{"role":"user","parts":[{"text":"你好"}]}],
            "system_instruction":{"parts":[{"text":"你是助手"}]},"generationConfig":{"temperature":0.5,"maxOutputTokens":64}}"""
        assertEquals(Json.parseToJsonElement(expected), Json.parseToJsonElement(seen.third))
        // The two text parts 你 and 好 are joined into one content, and totalTokens takes 7 from
        // totalTokenCount.
        assertEquals("你好" to 7, reply.choices!!.single().message!!.content to reply.usage?.totalTokens)
    }
}
