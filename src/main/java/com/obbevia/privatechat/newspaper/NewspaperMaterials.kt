package com.obbevia.privatechat.newspaper

import kotlinx.serialization.Serializable

/** 联网阶段的原始产物。 */
@Serializable
data class NewspaperMaterials(
    val date: String,
    val expandedWindow: Boolean,
    val savedAt: Long,
    val sources: List<NewsSource>,
    val completedSearches: Int = 3,      // 已完成的分主题搜索数
    val topic: String = "GENERAL",       // 主题代号
)
