package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/** 朋友圈回复任务 */
@Serializable
data class MomentReplyTask(
    val momentId: Long,
    /** 操作者 id */
    val operatorId: String,
    /** 发言者名称 */
    val speakerName: String,
    /** 用户内容 */
    val userContent: String,
    /** 父评论 id */
    val parentCommentId: Long,
    /** 用户名 */
    val userName: String,
    /** 自定义提示词 */
    val customPrompt: String? = null,
    /** 是否强制插入评论 */
    val mustInsert: Boolean = false,
    /** 来源评论 id */
    val sourceCommentId: Long? = null
)
