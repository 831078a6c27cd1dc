package com.obbevia.privatechat.newspaper

import kotlinx.serialization.Serializable

/**
 * @param topic      Topic category of the edition. Defaults to GENERAL.
 */
@Serializable
data class NewspaperEdition(
    val date: String,
    val articles: List<NewspaperArticle>,
    val sources: List<NewsSource>,
    val createdAt: Long,
    val expandedWindow: Boolean = false,
    val model: String = "deepseek-v4-flash",
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val id: String = date,
    val topic: String = "GENERAL"
)
