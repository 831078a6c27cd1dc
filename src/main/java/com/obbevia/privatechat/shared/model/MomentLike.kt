package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 朋友圈点赞。
 */
@Serializable
data class MomentLike(
    val id: Long = 0L,
    val momentId: Long,
    val operatorId: String,
    val operatorName: String,
    val createdAt: Long = 0L
)
