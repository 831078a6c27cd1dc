/*
 * Holds one reading request: text, voice, speed, volume and message key.
 */
package com.obbevia.privatechat.audio

data class ChatSpeech(
    val text: String,
    val voiceId: String,
    val speed: Double = 1.0,
    val volume: Float = 1f,
    val messageKey: String = ""
)
