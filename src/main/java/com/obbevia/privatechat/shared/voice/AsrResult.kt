/*
 * Output of AsrGateway.transcribe: the transcribed text and an optional emotion, which is null by
 * default.
 */
package com.obbevia.privatechat.shared.voice

data class AsrResult(
    val text: String,
    val emotion: String? = null,
)
