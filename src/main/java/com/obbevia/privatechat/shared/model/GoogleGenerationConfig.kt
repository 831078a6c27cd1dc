package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * Sampling settings of a Google generateContent body; a null maxOutputTokens leaves the model's own limit.
 */
@Serializable
data class GoogleGenerationConfig(
    val temperature: Double? = null,
    val maxOutputTokens: Int? = null
)
