package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 群组对话的轮次状态:各字段均有默认值,缺省字段在反序列化时取默认值。
 */
@Serializable
data class GroupTurnState(
    val currentTopic: String = "",
    val userTurnType: String = "",
    val currentAnchor: String = "",
    val turnAdvance: String = "",
    val threadStatus: String = "",
    val nextFocus: String = "",
    val memberEmotions: String = "",
    val emotionFallbackKeys: String = "",
    val updatedAt: Long = 0L
)
