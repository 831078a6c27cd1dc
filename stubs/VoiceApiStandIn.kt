// Stand-in for the realtime speech recognition (ASR) and speech synthesis (TTS) servers, which
// cannot be reached here. Not a recognizer and not a voice: the transcript tells how long the
// audio it received was, the audio is one short tone a character, its pitch computed from the
// character. One port serves three addresses, entered in the app's ASR and TTS settings:
//   ws://127.0.0.1:PORT/asr    the realtime ASR events that RealtimeAsrGateway sends and reads;
//   ws://127.0.0.1:PORT/tts    the MiniMax TTS events (any TTS provider but "volcano");
//   http://127.0.0.1:PORT/tts  POST: the Volcano TTS request, answered one JSON frame a line.
package com.obbevia.privatechat.stubs

import com.obbevia.privatechat.audio.wavBytes
import io.ktor.http.cio.parseRequest
import io.ktor.http.websocket.websocketServerAccept
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.network.sockets.port
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readByteArray
import io.ktor.utils.io.writeStringUtf8
import io.ktor.websocket.Frame
import io.ktor.websocket.RawWebSocket
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Listens on 127.0.0.1:[port] (0 = a free port) until closed. */
class VoiceApiStandIn(port: Int = 0) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val selector = SelectorManager(Dispatchers.IO)
    private val server = runBlocking { aSocket(selector).tcp().bind("127.0.0.1", port) }

    val port: Int get() = server.port
    val asrUrl: String get() = "ws://127.0.0.1:$port/asr"
    val ttsUrl: String get() = "ws://127.0.0.1:$port/tts"
    val volcanoTtsUrl: String get() = "http://127.0.0.1:$port/tts"

    /** The volume ("vol") of each MiniMax TTS task started, in order. */
    val ttsVolumes = CopyOnWriteArrayList<Double>()

    init {
        scope.launch {
            while (isActive) {
                val socket = server.accept()
                launch { socket.use { serve(it) } }
            }
        }
    }

    override fun close() {
        scope.cancel()
        server.close()
        selector.close()
    }

    private suspend fun serve(socket: Socket) {
        val input = socket.openReadChannel()
        val output = socket.openWriteChannel(autoFlush = true)
        val request = parseRequest(input) ?: return
        val tts = request.uri.toString().substringBefore('?').endsWith("/tts")
        val key = request.headers["Sec-WebSocket-Key"]?.toString()
        if (key == null) {
            val body = input.readByteArray(request.headers["Content-Length"]?.toString()?.toInt() ?: 0)
            request.release()
            // Any request but the Volcano POST (e.g. a plain GET, no body) is answered 404.
            val params = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject["req_params"]?.jsonObject }.getOrNull()
            return if (tts && params != null) respond(output, 200, volcanoFrames(text(params["text"]))) else respond(output, 404, "")
        }
        request.release()
        output.writeStringUtf8(
            "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: ${websocketServerAccept(key)}\r\n\r\n"
        )
        val session = RawWebSocket(input, output, masking = false, coroutineContext = currentCoroutineContext())
        if (tts) minimax(session) else asr(session)
        session.send(Frame.Close())
    }

    /** Realtime ASR: audio appended in base64, a committed buffer answered with its transcript. */
    private suspend fun asr(session: WebSocketSession) {
        var sampleRate = 16_000
        var audioBytes = 0
        session.eachEvent { event ->
            when (text(event["type"])) {
                "session.update" -> event["session"]?.jsonObject?.get("sample_rate")?.jsonPrimitive?.intOrNull?.let { sampleRate = it }
                "input_audio_buffer.append" -> audioBytes += text(event["audio"]).decodeBase64Bytes().size
                "input_audio_buffer.commit" -> session.send(buildJsonObject {
                    put("type", "conversation.item.input_audio_transcription.completed")
                    put("transcript", "这是一段%.1f秒的语音".format(audioBytes / (sampleRate * 2.0)))
                }.toString())
                "session.finish" -> return@eachEvent false
            }
            true
        }
    }

    /** MiniMax TTS: connected, task started, the text's audio in hex chunks, task finished. */
    private suspend fun minimax(session: WebSocketSession) {
        session.send("""{"event":"connected_success","base_resp":{"status_code":0,"status_msg":"success"}}""")
        session.eachEvent { event ->
            when (text(event["event"])) {
                "task_start" -> {
                    event["voice_setting"]?.jsonObject?.get("vol")?.jsonPrimitive?.doubleOrNull?.let { ttsVolumes += it }
                    session.send("""{"event":"task_started","base_resp":{"status_code":0,"status_msg":"success"}}""")
                }
                "task_continue" -> {
                    val chunks = audioOf(text(event["text"])).toList().chunked(CHUNK_BYTES)
                    chunks.forEachIndexed { i, chunk ->
                        session.send(buildJsonObject {
                            put("event", "task_continued")
                            putJsonObject("data") { put("audio", chunk.toByteArray().joinToString("") { "%02x".format(it) }) }
                            put("is_final", i == chunks.lastIndex)
                            putJsonObject("base_resp") { put("status_code", 0); put("status_msg", "success") }
                        }.toString())
                    }
                }
                "task_finish" -> {
                    session.send("""{"event":"task_finished","base_resp":{"status_code":0,"status_msg":"success"}}""")
                    return@eachEvent false
                }
            }
            true
        }
    }

    /** Volcano TTS lines: base64 audio frames with code 0, then the end frame with the usage. */
    private fun volcanoFrames(text: String): String =
        audioOf(text).toList().chunked(CHUNK_BYTES).joinToString("") { chunk ->
            buildJsonObject { put("code", 0); put("message", ""); put("data", chunk.toByteArray().encodeBase64()) }.toString() + "\n"
        } + buildJsonObject {
            put("code", 20_000_000)
            put("message", "OK")
            putJsonObject("usage") { put("text_words", text.length) }
        }.toString() + "\n"

    private suspend fun respond(output: ByteWriteChannel, status: Int, body: String) {
        val bytes = body.encodeToByteArray()
        output.writeStringUtf8("HTTP/1.1 $status ${if (status == 200) "OK" else "Not Found"}\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n")
        output.writeStringUtf8(body)
        output.flushAndClose()
    }

    companion object {
        private const val CHUNK_BYTES = 4_096
        private const val TONE_SAMPLES = 1_280

        /** Hands each JSON text frame to [handle] until it returns false or the client closes. */
        private suspend fun WebSocketSession.eachEvent(handle: suspend (JsonObject) -> Boolean) {
            for (frame in incoming) {
                if (frame is Frame.Close) break
                if (frame is Frame.Text && !handle(Json.parseToJsonElement(frame.readText()).jsonObject)) break
            }
        }

        private fun text(element: JsonElement?): String = (element as? JsonPrimitive)?.contentOrNull.orEmpty()

        /** A 16 kHz WAV: 80 ms of a sine tone a character, its pitch from the character's code. */
        private fun audioOf(text: String): ByteArray {
            val pcm = ByteArray(text.length * TONE_SAMPLES * 2)
            text.forEachIndexed { c, char ->
                val frequency = 220 + char.code % 440
                repeat(TONE_SAMPLES) { i ->
                    val sample = (sin(2 * PI * frequency * i / 16_000) * 8_000).toInt()
                    val at = (c * TONE_SAMPLES + i) * 2
                    pcm[at] = sample.toByte()
                    pcm[at + 1] = (sample shr 8).toByte()
                }
            }
            return wavBytes(pcm)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = VoiceApiStandIn(args.firstOrNull()?.toInt() ?: 8788)
            println("VoiceApiStandIn: ASR ${standIn.asrUrl}, TTS ${standIn.ttsUrl} (Volcano: POST ${standIn.volcanoTtsUrl})")
            Thread.currentThread().join()
        }
    }
}
