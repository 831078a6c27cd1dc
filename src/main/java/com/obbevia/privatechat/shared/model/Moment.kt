package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 朋友圈动态。
 */
@Serializable
data class Moment(
    val id: Long = 0L,
    val operatorId: String,
    val operatorName: String,
    val content: String,
    val isUserPost: Boolean = false,
    val mentionedOperatorIds: String = "",
    val likeCount: Long = 0L,
    val commentCount: Long = 0L,
    val createdAt: Long = 0L
)
