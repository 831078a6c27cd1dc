/*
 * Decodes a non-streamed reply; both fields default to null, so a payload missing either key still
 * parses.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class NonStreamResponse(
    val choices: List<NonStreamChoice>? = null,
    val usage: Usage? = null
)
