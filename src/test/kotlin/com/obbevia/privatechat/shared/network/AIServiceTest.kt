package com.obbevia.privatechat.shared.network

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ThinkingParam
import com.obbevia.privatechat.stubs.ChatApiStandIn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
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
        assertTrue(pieces.size > 1)
        assertTrue(whole.endsWith("今天 罗德岛 的天气\n怎么样？"))
        assertEquals(whole, pieces.joinToString(""))
    }

    @Test
    fun providerErrorPayloadBecomesAnError() = runBlocking {
        val tooLong = listOf(AiMessage("user", "长".repeat(40_000)))
        val streamed = runCatching { stream(tooLong).toList() }.exceptionOrNull()
        assertTrue(streamed?.message.orEmpty().contains("超过上下文上限"))
        val plain = runCatching { complete(tooLong) }.exceptionOrNull()
        assertTrue(plain?.message.orEmpty().startsWith("API error 400: "))
        assertTrue(plain?.message.orEmpty().contains("超过上下文上限"))
    }

    @Test
    fun thinkingIsAskedForOnlyForAllowedRequestTypes() {
        val messages = listOf(AiMessage("user", "hi"))
        fun thinking(service: AIService, provider: String, type: String) =
            service.completionRequest(provider, "deepseek-v4-flash", messages, type, 0.7, null).thinking
        assertEquals(ThinkingParam("enabled"), thinking(service, "deepseek", "Chat#amiya"))
        assertEquals(ThinkingParam("enabled"), thinking(service, "deepseek", "Diary"))
        assertEquals(ThinkingParam("disabled"), thinking(service, "deepseek", "Chat"))
        assertEquals(ThinkingParam("disabled"), thinking(service, "deepseek", "Memory"))
        assertEquals(ThinkingParam("disabled"), thinking(AIService { false }, "deepseek", "Chat#amiya"))
        assertNull(thinking(service, "custom", "Chat#amiya"))
    }
}
