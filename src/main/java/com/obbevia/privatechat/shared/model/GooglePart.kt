/*
 * Wraps one text string as a serializable JSON object with a single text field.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class GooglePart(
    val text: String
)
