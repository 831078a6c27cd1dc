package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * Google's generateContent reply: the candidates and the token counts (usageMetadata).
 */
@Serializable
data class GoogleGenerationResponse(
    val candidates: List<Candidate>? = null,
    val usageMetadata: GoogleUsage? = null
) {
    @Serializable
    data class Candidate(val content: GoogleContent? = null, val finishReason: String? = null)
}
