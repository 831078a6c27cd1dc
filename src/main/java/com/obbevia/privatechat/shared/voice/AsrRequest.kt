/*
 * Input to AsrGateway.transcribe: raw audio bytes, with defaults for language, format and sample
 * rate.
 */
package com.obbevia.privatechat.shared.voice

/**
 * The audio is a ByteArray, so the generated equals and hashCode compare it by reference, not by
 * contents.
 */
data class AsrRequest(
    val pcm16kMonoAudio: ByteArray,
    val language: String = "zh",
    val inputAudioFormat: String = "pcm",
    val sampleRate: Int = 16_000,
)
