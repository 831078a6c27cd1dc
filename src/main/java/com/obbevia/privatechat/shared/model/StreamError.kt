/*
 * Serializable wrapper around an optional error detail, which decodes to null when absent.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class StreamError(
    val error: StreamErrorDetail? = null,
)
