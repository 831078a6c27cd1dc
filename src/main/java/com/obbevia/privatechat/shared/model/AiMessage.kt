/*
 * Serializable chat message whose optional reasoning text uses the JSON key reasoning_content and
 * defaults to null when absent.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AiMessage(
    val role: String,
    val content: String,
    @SerialName("reasoning_content") val reasoningContent: String? = null,
)
