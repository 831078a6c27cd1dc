package com.obbevia.privatechat.shared.voice

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One inbound ASR event. Every field is optional so that decoding tolerates
 * any event shape, and a server error event can be told apart from a
 * transport or decode failure.
 */
@Serializable
data class AsrEvent(
    val type: String? = null,
    val text: String? = null,
    val stash: String? = null,
    val transcript: String? = null,
    val emotion: String? = null,
    val error: JsonElement? = null,
    val code: String? = null,
    val message: String? = null,
) {
    /**
     * Returns null only when there is no code, no message and no error element. Otherwise it
     * always yields a line to log.
     */
    fun failureDescription(): String? {
        val nested = error
        // Top-level code and message take precedence over the same fields inside the error
        // element.
        val nestedCode = code ?: nested.stringField("code")
        val nestedMessage =
            message
                ?: nested.stringField("message")
                ?: nested.asPlainString()
        return when {
            // An error element with no readable code or message is kept raw, so the failure is
            // still reported.
            nestedCode == null && nestedMessage == null -> nested?.let { "unparsed=$it" }
            else -> "code=${nestedCode.orEmpty()} message=${nestedMessage.orEmpty()}"
        }
    }
}
