/*
 * Holds three serializable token counts, each of which defaults to zero when it is absent from
 * decoded input.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class GoogleUsage(
    val promptTokenCount: Int = 0,
    val candidatesTokenCount: Int = 0,
    val totalTokenCount: Int = 0
)
