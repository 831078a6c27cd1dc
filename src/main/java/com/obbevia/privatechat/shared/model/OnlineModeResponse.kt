/*
 * Decodes a reply whose missing keys fall back to an empty string or zero; affection_mod matches
 * its serialized key name directly.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OnlineModeResponse(
    val emotion: String = "",
    val dialogue: String = "",
    val affection_mod: Int = 0
)
