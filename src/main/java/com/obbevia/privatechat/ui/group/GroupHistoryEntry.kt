/*
 * One group chat history line; isNarration is false unless set.
 */
package com.obbevia.privatechat.ui.group

data class GroupHistoryEntry(
    val speaker: String,
    val content: String,
    val timestamp: Long,
    val isMe: Boolean,
    val isNarration: Boolean = false, // 旁白行
)
