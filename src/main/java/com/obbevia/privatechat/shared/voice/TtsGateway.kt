package com.obbevia.privatechat.shared.voice

import com.obbevia.privatechat.shared.settings.SettingsRepository
import java.io.IOException

/**
 * Seam for speech synthesis.
 */
interface TtsGateway {
    /**
     * Synthesize one piece of text in [voiceId] as encoded audio (mp3).
     *
     * @throws IOException when the TTS request cannot complete.
     */
    @Throws(IOException::class)
    suspend fun synthesize(text: String, voiceId: String, speed: Double = 1.0, volume: Float = 1f): ByteArray
}

/**
 * The gateway for the TTS settings: provider "volcano" streams over HTTP, any other speaks the
 * MiniMax WebSocket protocol. Without its own key the chat model's key is used.
 */
fun createTtsGateway(settings: SettingsRepository): TtsGateway =
    createTtsGateway(settings.ttsProvider, settings.ttsBaseUrl, settings.ttsApiKey.ifBlank { settings.apiKey }, settings.ttsModelName)

/** The gateway for these values, as the settings page tests them before saving. */
fun createTtsGateway(provider: String, baseUrl: String, key: String, model: String): TtsGateway = when (provider) {
    "volcano" -> VolcanoTtsGateway(baseUrl, key, model)
    else -> MinimaxTtsGateway(baseUrl, key, model)
}
