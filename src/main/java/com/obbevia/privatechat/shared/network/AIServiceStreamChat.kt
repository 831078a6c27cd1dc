package com.obbevia.privatechat.shared.network

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatCompletionRequest
import com.obbevia.privatechat.shared.model.StreamChunk
import com.obbevia.privatechat.shared.model.StreamError
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun AIService.streamChatFlow(
    providerId: String,
    customUrl: String,
    modelName: String,
    messages: List<AiMessage>,
    temperature: Double,
    apiKey: String,
    collector: FlowCollector<String>
) {
    // An unknown providerId falls back to the "deepseek" entry, and the `!!` relies on that entry
    // always being present.
    val providerConfig = providers[providerId] ?: providers["deepseek"]!!
    val baseUrl = if (providerConfig.id == "custom") customUrl else providerConfig.baseUrl
    val normalizedModelName = normalizeModelName(providerConfig.id, modelName)

    val requestBody = ChatCompletionRequest(
        model = normalizedModelName,
        messages = messages,
        stream = true,
        temperature = temperature,
        thinking = ModelCapabilities.thinkingParameter(providerConfig.id, normalizedModelName),
        enable_thinking = ModelCapabilities.enableThinkingParameter(providerConfig.id, normalizedModelName)
    )

    var apiUrl = baseUrl
    if (providerConfig.id == "google") {
        // Only Google takes the model and SSE mode in the URL path; every other provider posts to
        // its base URL unchanged.
        apiUrl = "$baseUrl/$normalizedModelName:streamGenerateContent?alt=sse"
    }

    // execute with a block hands the body over as it arrives; without one it is read whole first.
    client.preparePost {
        url(apiUrl)
        contentType(ContentType.Application.Json)
        header(HttpHeaders.Accept, "text/event-stream")
        if (providerConfig.id == "google") {
            header("X-Goog-Api-Key", apiKey)
        } else if (providerConfig.id == "xiaomi") {
            header("api-key", apiKey)
        } else {
            header(HttpHeaders.Authorization, "Bearer $apiKey")
        }
        setBody(requestBody)
    }.execute { response ->
        if (!response.status.isSuccess()) {
            // Only the first line of the error body is read, and an empty body gives "Unknown error".
            val errorText = response.bodyAsChannel().readUTF8Line() ?: "Unknown error"
            throw Exception("API error ${response.status.value}: $errorText")
        }

        val channel = response.bodyAsChannel()
        while (!channel.isClosedForRead) {
            // A null line does not end the loop; the loop stops only when the channel is closed or
            // "[DONE]" arrives.
            val line = channel.readUTF8Line() ?: continue

            // Server-sent events: payload lines start with "data: "
            if (line.startsWith("data: ")) {
                val data = line.removePrefix("data: ")
                // "[DONE]" ends the stream even if the server keeps the connection open.
                if (data == "[DONE]") break

                // Only the parsing is guarded, so what the collector throws reaches the caller.
                val content = try {
                    val chunk = json.decodeFromString<StreamChunk>(data)
                    // A payload without choices is not a content chunk: the catch checks it for an error.
                    checkNotNull(chunk.choices)
                    val delta = chunk.choices?.firstOrNull()?.delta
                    delta?.content
                } catch (_: Exception) {
                    // Not a content chunk; check whether the provider sent an error payload
                    val error = try {
                        json.decodeFromString<StreamError>(data)
                    } catch (_: Exception) {
                        null
                    }
                    val errorMessage = error?.error?.message
                    if (errorMessage != null) {
                        throw Exception(errorMessage)
                    }
                    null
                }

                // Chunks with only a role or empty content are dropped; whitespace is reply text.
                if (!content.isNullOrEmpty()) {
                    collector.emit(content)
                }
            }
        }
    }
}
