package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * One choice of a streamed chunk; a choice without "delta" decodes with delta null.
 */
@Serializable
data class StreamChoice(
    val delta: Delta? = null
)
