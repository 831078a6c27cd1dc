/*
 * Describes a serializable model provider endpoint and the models it offers.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderConfig(
    val id: String,
    val name: String,
    val baseUrl: String,
    val models: List<String>,
    val isOpenAICompat: Boolean = true
)
