package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 朋友圈评论；parentCommentId 为 0 表示一级评论。
 */
@Serializable
data class MomentComment(
    val id: Long = 0L,
    val momentId: Long,
    val operatorId: String,
    val operatorName: String,
    val content: String,
    val parentCommentId: Long = 0L,
    val replyToName: String = "",
    val createdAt: Long = 0L,
    val isRead: Boolean = false
)
