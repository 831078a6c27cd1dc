/*
 * Decodes an optional reasoning token count from the JSON key reasoning_tokens, null when absent.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompletionTokensDetails(
    @SerialName("reasoning_tokens") val reasoningTokens: Int? = null
)
