/*
 * Sends one image and a prompt to the configured vision model over HTTP and returns the model's
 * text reply, trimmed. Settings are read fresh on each call through the supplied function. The
 * endpoint path picks either the chat-completions body or the native multimodal body. That same
 * choice later decides how the reply is parsed. The thinking switch and parameter come from
 * ModelCapabilities, keyed by provider and model.
 */
package com.obbevia.privatechat.shared.modelgateway

import com.obbevia.privatechat.shared.network.ModelCapabilities
import com.obbevia.privatechat.shared.network.createHttpClient
import com.obbevia.privatechat.shared.settings.SettingsRepository
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The gateway reads [effectiveVisionConfiguration] on every call, so changed settings apply at once. */
fun createVisionGateway(settings: SettingsRepository): VisionGateway =
    OpenAiCompatVisionGateway { settings.effectiveVisionConfiguration() }

/**
 * Vision over a chat-completions endpoint: the image and the prompt go as one user message of
 * content parts. An endpoint on DashScope's native path (".../services/aigc/...") gets the native
 * multimodal body instead. Thinking is asked off wherever the model takes the parameter.
 */
class OpenAiCompatVisionGateway(private val configuration: () -> VisionConfiguration) : VisionGateway {
    /**
     * A single HTTP client is created per gateway and reused by every call.
     */
    private val client = createHttpClient()
    /**
     * Unknown keys are ignored so the native reply still decodes when it carries fields that
     * NativeVisionResponse does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @throws IllegalStateException when no vision model is configured.
     * @throws IOException on an error status or a reply without choices.
     */
    override suspend fun analyzeImage(request: VisionAnalyzeRequest): VisionAnalyzeResponse {
        // Read once, so the check, endpoint, key and model below all come from the same snapshot.
        val config = configuration()
        check(config.configured) { "未配置看图模型" }
        val source = request.imageUrlOrBase64
        // Anything that is not an http(s) URL or a data URL is taken as bare base64 and labelled
        // JPEG whatever its real format, so "abc123" becomes "data:image/jpeg;base64,abc123".
        val image = if (source.startsWith("http://") || source.startsWith("https://") || source.startsWith("data:")) {
            source
        } else {
            "data:image/jpeg;base64,$source"
        }
        // A plain substring test on the endpoint, so the path segment anywhere in the URL selects
        // the native body.
        val native = "/services/aigc/" in config.endpoint
        val enableThinking = ModelCapabilities.enableThinkingParameter(config.provider, config.model)
        val response = client.post(config.endpoint) {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer ${config.apiKey}")
            if (native) {
                // In both bodies the image part comes before the text part.
                val parts = listOf(NativeVisionPart(image = image), NativeVisionPart(text = request.prompt))
                setBody(NativeVisionRequest(config.model, NativeVisionInput(listOf(NativeVisionMessage(content = parts))), NativeVisionParameters(enableThinking)))
            } else {
                val parts = listOf(VisionPart("image_url", image_url = VisionImageUrl(image)), VisionPart("text", text = request.prompt))
                setBody(VisionChatRequest(config.model, listOf(VisionChatMessage(content = parts)), ModelCapabilities.thinkingParameter(config.provider, config.model), enableThinking))
            }
        }
        val text = response.bodyAsText()
        // The error message keeps at most 500 characters of the reply body.
        if (!response.status.isSuccess()) throw IOException("看图模型请求失败（${response.status.value}）：${text.take(500)}")
        val summary = if (native) {
            // In the native shape, a missing output, choice, message or content gives an empty
            // summary rather than an error.
            json.decodeFromString<NativeVisionResponse>(text).output?.choices?.firstOrNull()?.message?.content.orEmpty()
                .joinToString("") { it.text.orEmpty() }
        } else {
            // Content may be a plain string or an array of parts. Parts without a primitive "text"
            // add nothing, and a missing content throws.
            when (val content = json.parseToJsonElement(text).jsonObject["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.get("message")?.jsonObject?.get("content")) {
                is JsonPrimitive -> content.textOrEmpty()
                is JsonArray -> content.joinToString("") { ((it as? JsonObject)?.get("text") as? JsonPrimitive)?.textOrEmpty().orEmpty() }
                else -> throw IOException("看图模型未返回结果：${text.take(500)}")
            }
        }
        return VisionAnalyzeResponse(summary.trim())
    }
}

/**
 * JsonNull is itself a JsonPrimitive whose content is "null", so it is mapped to an empty string
 * here.
 */
private fun JsonPrimitive.textOrEmpty(): String = if (this is JsonNull) "" else content
