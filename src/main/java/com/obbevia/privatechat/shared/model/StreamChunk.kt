/*
 * Serializable holder for an optional list of choices, left null when decoded input omits the
 * field.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class StreamChunk(
    val choices: List<StreamChoice>? = null,
)
