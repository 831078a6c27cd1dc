package com.obbevia.privatechat.shared.voice

import com.obbevia.privatechat.shared.network.createHttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private val json = Json { ignoreUnknownKeys = true }

/** The code of the frame that ends a successful synthesis; 0 marks an audio frame. */
private const val VOLCANO_END_CODE = 20_000_000

/** One response line: base64 audio in "data", "code" and "message", the usage on the end frame. */
internal fun parseVolcanoTtsFrame(line: String): VolcanoTtsFrame {
    val frame = json.parseToJsonElement(line).jsonObject
    val code = frame["code"]?.jsonPrimitive?.intOrNull ?: 0
    return VolcanoTtsFrame(
        audioBase64 = frame.stringField("data"),
        isLast = code == VOLCANO_END_CODE,
        usageChars = frame["usage"].stringField("text_words")?.toIntOrNull(),
        errorCode = code.takeUnless { it == 0 || it == VOLCANO_END_CODE },
        message = frame.stringField("message").orEmpty(),
    )
}

internal fun volcanoTtsErrorMessage(code: Int, message: String, health: String): String =
    "火山 TTS 合成失败（$code）：${message.ifBlank { "未知错误" }}$health"

internal fun concatAudio(chunks: List<ByteArray>): ByteArray =
    ByteArrayOutputStream().apply { chunks.forEach { write(it) } }.toByteArray()

/**
 * Volcano streaming synthesis over HTTP: one request a text, answered with one JSON frame a line,
 * collected by [VolcanoTtsFrameCollector]. The key goes in X-Api-Key, the model is the resource id.
 */
internal class VolcanoTtsGateway(
    private val url: String,
    private val apiKey: String,
    private val model: String,
) : TtsGateway {
    override suspend fun synthesize(text: String, voiceId: String, speed: Double, volume: Float): ByteArray = createHttpClient().use { client ->
        val collector = VolcanoTtsFrameCollector()
        client.preparePost(url) {
            header("X-Api-Key", apiKey)
            header("X-Api-Resource-Id", model)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                putJsonObject("user") { put("uid", "privatechat") }
                putJsonObject("req_params") {
                    put("text", text)
                    put("speaker", voiceId)
                    putJsonObject("audio_params") {
                        put("format", "mp3")
                        put("sample_rate", 24_000)
                        put("speech_rate", ((speed - 1) * 100).roundToInt())
                        put("loudness_rate", ((volume - 1) * 100).roundToInt())
                    }
                }
            })
        }.execute { response ->
            if (!response.status.isSuccess()) {
                throw IOException(volcanoTtsErrorMessage(response.status.value, response.bodyAsText().take(500), ""))
            }
            val body = response.bodyAsChannel()
            while (true) {
                val line = body.readUTF8Line() ?: break
                if (collector.accept(line)) break
            }
        }
        if (!collector.sawEndFrame) throw IOException("火山 TTS 连接已关闭，未收到结束帧")
        collector.audioBytes()
    }
}
