package com.obbevia.privatechat.shared.voice

import com.obbevia.privatechat.shared.network.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

private fun hexToBytes(hex: String): ByteArray {
    val clean = hex.trim()
    // Ensure even length
    val padded = if (clean.length % 2 == 1) "${clean}0" else clean
    // A trailing zero nibble is appended, so "abc" decodes as [0xAB, 0xC0].
    val result = ByteArray(padded.length / 2)
    for (i in result.indices) {
        val hi = padded.substring(i * 2, i * 2 + 2)
        // Each pair parses as 0..255 and wraps to a signed byte, so "ff" gives -1; any non-hex
        // character throws NumberFormatException.
        result[i] = hi.toInt(16).toByte()
    }
    return result
}

private fun minimaxErrorMessage(prefix: String, raw: String): String {
    // A body that is not a JSON object yields null here, falling back to the raw text capped at
    // 500 characters.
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
