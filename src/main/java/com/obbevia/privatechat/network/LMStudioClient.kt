package com.obbevia.privatechat.network

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.network.AIService

/**
 * A local LM Studio server, which speaks the OpenAI-compatible chat API at [baseUrl] (its "/v1"
 * address): requests go through [aiService] as the "custom" provider, with no key.
 */
class LMStudioClient(private val aiService: AIService, private val baseUrl: String) {
    /** One completion of [messages] by [modelName]; the reply's text, empty when it has none. */
    suspend fun chat(modelName: String, messages: List<AiMessage>): String =
        aiService.chatCompletion("custom", baseUrl.trimEnd('/') + "/chat/completions", modelName, messages, "", "LMStudio")
            .choices?.firstOrNull()?.message?.content.orEmpty()
}
