package com.obbevia.privatechat.shared.network

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatCompletionRequest
import com.obbevia.privatechat.shared.model.GoogleGenerationResponse
import com.obbevia.privatechat.shared.model.NonStreamResponse
import com.obbevia.privatechat.shared.model.ProviderConfig
import com.obbevia.privatechat.shared.model.StreamError
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

/**
 * Chat providers by id. Each base URL is the full chat-completions endpoint, except Google's, which
 * takes the model and method after it (the caller's URL, when given, in its place); "custom" has none
 * and uses the URL its caller passes.
 */
val providers: Map<String, ProviderConfig> = listOf(
    ProviderConfig(
        "deepseek", "DeepSeek", "https://api.deepseek.com/chat/completions",
        listOf("deepseek-v4-flash", "deepseek-v4-flash-vision-exp", "deepseek-flash", "deepseek-chat", "deepseek-reasoner")
    ),
    ProviderConfig(
        "google", "Google Gemini", "https://generativelanguage.googleapis.com/v1beta/models",
        listOf("gemini-2.5-flash", "gemini-2.5-pro"), isOpenAICompat = false
    ),
    ProviderConfig(
        "xiaomi", "小米 MiMo", "https://api.xiaomimimo.com/v1/chat/completions",
        listOf("mimo-v2.5", "mimo-v2.5-pro", "mimo-v2.6")
    ),
    ProviderConfig(
        "ali", "阿里云百炼", "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions",
        listOf("qwen3.8-flash", "qwen-plus", "qwen-flash")
    ),
    ProviderConfig(
        "zhipu", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4/chat/completions",
        listOf("glm-4.5", "glm-4.5-air", "glm-4.6", "glm-4.7", "glm-5", "glm-5.1", "glm-5.2")
    ),
    ProviderConfig("custom", "自定义", "", emptyList()),
).associateBy { it.id }

/**
 * Client of the providers' chat API. [thinkingEnabled] is asked on every request, so the DeepSeek
 * thinking switch applies without recreating the service.
 */
class AIService(private val thinkingEnabled: () -> Boolean) {
    internal val client = createHttpClient()

    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Trims the name; a blank name falls back to the provider's first model. */
    internal fun normalizeModelName(providerId: String, modelName: String): String =
        modelName.trim().ifBlank { providers[providerId]?.models?.firstOrNull().orEmpty() }

    /**
     * Streams the reply's content pieces as they arrive. Throws when the provider answers with an
     * error status or sends an error payload in the stream.
     */
    fun streamChat(
        providerId: String,
        customUrl: String,
        modelName: String,
        messages: List<AiMessage>,
        temperature: Double,
        apiKey: String
    ): Flow<String> = flow {
        streamChatFlow(providerId, customUrl, modelName, messages, temperature, apiKey, this)
    }

    /**
     * One non-streamed completion. An unknown providerId falls back to "deepseek", as in
     * [streamChatFlow]; [requestType] decides whether DeepSeek thinking is asked for.
     *
     * @throws Exception "API error <status>: <body>" on an error status, or the provider's message
     * when the body is an error payload without choices.
     */
    suspend fun chatCompletion(
        providerId: String,
        customUrl: String,
        modelName: String,
        messages: List<AiMessage>,
        apiKey: String,
        requestType: String,
        temperature: Double = 0.95,
        maxTokens: Int? = null
    ): NonStreamResponse {
        val providerConfig = providers[providerId] ?: providers.getValue("deepseek")
        val requestBody = completionRequest(providerConfig.id, modelName, messages, requestType, temperature, maxTokens)
        val apiUrl = when (providerConfig.id) {
            "custom" -> customUrl
            // A filled-in URL stands for Google's base, e.g. a relay that reaches it.
            "google" -> "${customUrl.ifBlank { providerConfig.baseUrl }}/${requestBody.model}:generateContent"
            else -> providerConfig.baseUrl
        }
        val response = client.post(apiUrl) {
            contentType(ContentType.Application.Json)
            when (providerConfig.id) {
                "google" -> header("X-Goog-Api-Key", apiKey)
                "xiaomi" -> header("api-key", apiKey)
                else -> header(HttpHeaders.Authorization, "Bearer $apiKey")
            }
            if (providerConfig.id == "google") setBody(requestBody.toGoogleRequest()) else setBody(requestBody)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw Exception("API error ${response.status.value}: ${text.ifBlank { "Unknown error" }}")
        }
        val body = if (providerConfig.id == "google") {
            json.decodeFromString<GoogleGenerationResponse>(text).toNonStreamResponse()
        } else {
            json.decodeFromString<NonStreamResponse>(text)
        }
        if (body.choices.isNullOrEmpty()) {
            json.decodeFromString<StreamError>(text).error?.message?.let { throw Exception(it) }
        }
        return body
    }

    /** Thinking is enabled only when the setting is on and the request type allows it. */
    internal fun completionRequest(
        providerId: String,
        modelName: String,
        messages: List<AiMessage>,
        requestType: String,
        temperature: Double,
        maxTokens: Int?
    ): ChatCompletionRequest {
        val model = normalizeModelName(providerId, modelName)
        val thinking = thinkingEnabled() && allowsDeepSeekThinking(requestType)
        return ChatCompletionRequest(
            model = model,
            messages = messages,
            temperature = temperature,
            max_tokens = maxTokens,
            thinking = ModelCapabilities.thinkingParameter(providerId, model, thinking),
            enable_thinking = ModelCapabilities.enableThinkingParameter(providerId, model)
        )
    }

    /**
     * The first top-level JSON block of a reply, without the Markdown fence or text around it; a
     * reply without one comes back trimmed.
     */
    fun cleanJson(raw: String): String = JsonBlockExtractor.extract(raw).firstOrNull() ?: raw.trim()
}
