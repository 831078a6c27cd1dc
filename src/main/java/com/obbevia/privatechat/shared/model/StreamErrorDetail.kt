/*
 * Serializable detail carrying an optional message string, null when decoded input omits it.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class StreamErrorDetail(
    val message: String? = null,
)
