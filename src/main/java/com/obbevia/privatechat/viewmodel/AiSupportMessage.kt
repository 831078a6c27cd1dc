package com.obbevia.privatechat.viewmodel

import kotlinx.serialization.Serializable

/**
 * 客服对话里的一条消息，保存在客服记录中；问候语不保存，id 为 -1。
 */
@Serializable
data class AiSupportMessage(
    val id: Long,
    /** "user" 或 "assistant" */
    val role: String,
    val text: String,
    /** 用户附带图片的 URI；没有图片时为空 */
    val imageUri: String = "",
    /** 问题没有得到回复的原因；不为空时可以取回重新编辑 */
    val error: String = "",
    /** 随回复发出的龙门币红包；0 为没有 */
    val redPacket: Int = 0,
    val redPacketClaimed: Boolean = false,
)
