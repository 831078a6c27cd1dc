package com.obbevia.privatechat.shared.voice

/**
 * One parsed frame of a Volcano TTS streaming response.
 */
internal data class VolcanoTtsFrame(
    val audioBase64: String? = null,
    val isLast: Boolean = false,
    val usageChars: Int? = null,
    val errorCode: Int? = null,
    val message: String = "",
    val requestId: String = "",
)
