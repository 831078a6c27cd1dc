/*
 * Serializable article record where subtitle and sourceIds have defaults and may be omitted, while
 * section, title and paragraphs are required.
 */
package com.obbevia.privatechat.newspaper

import kotlinx.serialization.Serializable

@Serializable
data class NewspaperArticle(
    val section: String,
    val title: String,
    val subtitle: String = "",
    val paragraphs: List<String>,
    val sourceIds: List<Int> = emptyList(),
)
