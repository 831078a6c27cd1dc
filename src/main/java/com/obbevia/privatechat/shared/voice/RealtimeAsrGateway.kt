package com.obbevia.privatechat.shared.voice

import com.obbevia.privatechat.shared.network.createHttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.util.encodeBase64
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private val json = Json { ignoreUnknownKeys = true }

/** 100 ms of 16 kHz 16-bit mono audio per append event. */
private const val AUDIO_CHUNK_BYTES = 3_200

/** The named string field of a JSON object; null for anything else. */
internal fun JsonElement?.stringField(name: String): String? =
    ((this as? JsonObject)?.get(name) as? JsonPrimitive)?.contentOrNull

/** The text of a bare JSON primitive; null for objects, arrays and JSON null. */
internal fun JsonElement?.asPlainString(): String? = (this as? JsonPrimitive)?.contentOrNull

fun createAsrGateway(baseUrl: String, apiKey: String, model: String, provider: String): AsrGateway =
    RealtimeAsrGateway(baseUrl, apiKey, model, provider)

/**
 * Realtime speech recognition over a WebSocket: one session per utterance, the audio sent in
 * manual-commit mode, the result taken from the transcription's completed event.
 */
private class RealtimeAsrGateway(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
    private val provider: String,
) : AsrGateway {
    override suspend fun transcribe(request: AsrRequest): AsrResult = createHttpClient { install(WebSockets) }.use { client ->
        var result: AsrResult? = null
        client.webSocket(baseUrl, request = {
            url.parameters.append("model", model)
            header(HttpHeaders.Authorization, "Bearer $apiKey")
        }) {
            send(buildJsonObject {
                put("type", "session.update")
                putJsonObject("session") {
                    putJsonArray("modalities") { add(JsonPrimitive("text")) }
                    put("input_audio_format", request.inputAudioFormat)
                    put("sample_rate", request.sampleRate)
                    putJsonObject("input_audio_transcription") { put("language", request.language) }
                    put("turn_detection", JsonNull)
                }
            }.toString())
            for (offset in request.pcm16kMonoAudio.indices step AUDIO_CHUNK_BYTES) {
                val chunk = request.pcm16kMonoAudio.copyOfRange(
                    offset, minOf(offset + AUDIO_CHUNK_BYTES, request.pcm16kMonoAudio.size)
                )
                send("""{"type":"input_audio_buffer.append","audio":"${chunk.encodeBase64()}"}""")
            }
            send("""{"type":"input_audio_buffer.commit"}""")
            // Partial text (confirmed text plus the unconfirmed stash) stands in when the completed
            // event carries no transcript.
            var partial = ""
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val event = json.decodeFromString<AsrEvent>(frame.readText())
                event.failureDescription()?.let { throw IOException("$provider 语音识别失败：$it") }
                when (event.type) {
                    "conversation.item.input_audio_transcription.text" ->
                        partial = event.text.orEmpty() + event.stash.orEmpty()
                    "conversation.item.input_audio_transcription.completed" -> {
                        result = AsrResult(event.transcript ?: partial, event.emotion)
                        send("""{"type":"session.finish"}""")
                        break
                    }
                }
            }
        }
        result ?: throw IOException("$provider 语音识别连接已关闭，未返回结果")
    }
}
