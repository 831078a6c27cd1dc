package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 私聊的轮次状态，随存档保存与读取；各字段均有默认值，缺省字段反序列化时取默认值。
 */
@Serializable
data class PrivateTurnState(
    val currentTopic: String = "",
    val nextFocus: String = "",
    val updatedAt: Long = 0L
)
