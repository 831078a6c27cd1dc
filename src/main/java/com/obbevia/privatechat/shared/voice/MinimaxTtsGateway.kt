/*
 * Synthesizes speech through a MiniMax WebSocket session and returns the gathered MP3 bytes. Each
 * synthesize call opens its own client and answers server events in order: connection success
 * triggers task_start, and task_started triggers the text. Hex audio in every event is decoded
 * into one buffer until an event marked final arrives. Error events become IOException messages
 * built by minimaxErrorMessage, and a socket that closes before the final event also fails.
 */
package com.obbevia.privatechat.shared.voice

import com.obbevia.privatechat.shared.network.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Unknown keys in server events are skipped, and encodeDefaults keeps properties left at their
 * default values in encoded messages.
 */
private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

private fun hexToBytes(hex: String): ByteArray {
    val clean = hex.trim()
    // Ensure even length
    val padded = if (clean.length % 2 == 1) "${clean}0" else clean
    val result = ByteArray(padded.length / 2)
    for (i in result.indices) {
        val hexPair = padded.substring(i * 2, i * 2 + 2)
        // A pair such as "ff" parses to 255, and toByte wraps it to -1.
        result[i] = hexPair.toInt(16).toByte()
    }
    return result
}

/**
 * With status_code 1004 and status_msg "x" the result is prefix（1004）：x; otherwise it falls back
 * to the first 500 characters of raw, or to the prefix alone when raw is blank.
 */
private fun minimaxErrorMessage(prefix: String, raw: String): String {
    // A body that is not a JSON object gives null here instead of throwing.
    val baseResp: JsonObject? = runCatching {
        json.parseToJsonElement(raw).jsonObject["base_resp"]?.jsonObject
    }.getOrNull()
    val statusCode = baseResp?.get("status_code")?.jsonPrimitive?.contentOrNull
    val statusMsg = baseResp?.get("status_msg")?.jsonPrimitive?.contentOrNull
    if (!statusMsg.isNullOrBlank()) {
        return if (!statusCode.isNullOrBlank()) "$prefix（$statusCode）：$statusMsg" else "$prefix：$statusMsg"
    }
    return if (raw.isNotBlank()) "$prefix：${raw.take(500)}" else prefix
}

// HTTP client with the WebSockets plugin installed.
private fun createWsClient(): HttpClient {
    return createHttpClient {
        install(WebSockets)
    }
}

/**
 * MiniMax streaming synthesis over a WebSocket: once connected, task_start with the model, voice and
 * audio settings; once started, task_continue with the text; hex audio chunks are gathered until
 * the final one, then task_finish.
 */
internal class MinimaxTtsGateway(
    private val url: String,
    private val apiKey: String,
    private val model: String,
) : TtsGateway {
    /**
     * The client is closed by use when the session ends, whether it returns or throws.
     */
    override suspend fun synthesize(text: String, voiceId: String, speed: Double, volume: Float): ByteArray = createWsClient().use { client ->
        val audio = ByteArrayOutputStream()
        // Tells a normal final event apart from the server closing the socket early.
        var finished = false
        client.webSocket(url, request = { header(HttpHeaders.Authorization, "Bearer $apiKey") }) {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val raw = frame.readText()
                val event = json.parseToJsonElement(raw).jsonObject
                // A missing or non-numeric status_code counts as success.
                val status = event["base_resp"]?.jsonObject?.get("status_code")?.jsonPrimitive?.intOrNull ?: 0
                // Throwing here leaves the loop and propagates out of webSocket.
                if (status != 0 || event.stringField("event") == "task_failed") throw IOException(minimaxErrorMessage("MiniMax 语音合成失败", raw))
                when (event.stringField("event")) {
                    "connected_success" -> send(buildJsonObject {
                        put("event", "task_start")
                        put("model", model)
                        putJsonObject("voice_setting") {
                            put("voice_id", voiceId)
                            put("speed", speed)
                            put("vol", volume)
                        }
                        putJsonObject("audio_setting") {
                            put("format", "mp3")
                            put("sample_rate", 32_000)
                            put("channel", 1)
                        }
                    }.toString())
                    "task_started" -> send(json.encodeToString(MinimaxTaskContinue.serializer(), MinimaxTaskContinue(text = text)))
                }
                // Audio is appended before the final check, so the chunk carried by the final
                // event is kept.
                event["data"].stringField("audio")?.let { audio.write(hexToBytes(it)) }
                if (event["is_final"]?.jsonPrimitive?.booleanOrNull == true) {
                    finished = true
                    send(json.encodeToString(MinimaxTaskFinish.serializer(), MinimaxTaskFinish()))
                    // Breaking ends the block, which closes the session after task_finish is sent.
                    break
                }
            }
        }
        if (!finished) throw IOException("MiniMax 语音合成连接已关闭，未返回完整音频")
        audio.toByteArray()
    }
}
