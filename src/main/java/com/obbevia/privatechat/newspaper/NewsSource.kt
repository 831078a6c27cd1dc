/*
 * Immutable serializable record: an integer id and five text fields, none defaulted, so decoding
 * fails if any is missing.
 */
package com.obbevia.privatechat.newspaper

import kotlinx.serialization.Serializable

@Serializable
data class NewsSource(
    val id: Int,
    val title: String,
    val url: String,
    val site: String,
    val publishedAt: String,
    val summary: String,
)
