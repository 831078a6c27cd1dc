package com.obbevia.privatechat.shared.voice

import io.ktor.util.decodeBase64Bytes

/**
 * Stateful accumulator for one synthesis task's response lines. Feed it the task's response
 * lines in order; it decodes the audio chunks and throws on Volcano error frames.
 */
internal class VolcanoTtsFrameCollector {

    private val audio = mutableListOf<ByteArray>()
    var lastUsageChars: Int? = null
        private set
    var frameCount = 0
        private set
    var sawEndFrame = false
        private set

    /**
     * Consumes one response line. Returns true when the frame marks itself as the last one.
     * Throws on a Volcano error frame. [diagnostics] maps the frame's request id to extra detail
     * appended to the error message.
     */
    fun accept(line: String, diagnostics: (String) -> String = { "" }): Boolean {
        if (line.isBlank()) return false
        val frame = parseVolcanoTtsFrame(line)
        // This counts every non-blank line, including error frames and frames without audio.
        frameCount += 1

        // An error frame throws before its usage or audio is kept, so nothing from it reaches the
        // buffers.
        frame.errorCode?.let { code ->
            val health = diagnostics(frame.requestId)
            throw IllegalStateException(volcanoTtsErrorMessage(code, frame.message, health))
        }

        // Keep the latest reported usage rather than summing across frames.
        frame.usageChars?.let { lastUsageChars = it }

        val b64 = frame.audioBase64
        if (!b64.isNullOrBlank()) {
            // Decode failures are rethrown as IllegalStateException, the same type error frames
            // raise.
            val decoded = runCatching { b64.decodeBase64Bytes() }.getOrElse { e ->
                throw IllegalStateException(
                    "火山 TTS 音频帧无法解码（${e::class.java.simpleName}: ${e.message}）"
                )
            }
            audio += decoded
        }
        // Once set this stays true, and later lines are still accepted with their audio appended.
        if (frame.isLast) sawEndFrame = true
        return frame.isLast
    }

    /** All decoded audio bytes accumulated so far, concatenated in order. */
    fun audioBytes(): ByteArray = concatAudio(audio)
}
