/*
 * Holds optional text content, which stays null when the JSON omits the content key.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class Delta(
    val content: String? = null
)
