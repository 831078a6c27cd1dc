package com.obbevia.privatechat.shared.data

/**
 * 一段消息（messageId 的第 segmentIndex 段，-1 为整条）在界面上显示出来的顺序。
 */
data class ChatDisplayEvent(
    val messageId: Long,
    val segmentIndex: Int,
    val revealOrder: Long
)
