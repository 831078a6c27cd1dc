/*
 * Holds one chat-list bubble as an immutable value. MessageParser builds one base instance per
 * stored message and derives the segment, gift, system and narration variants from it with copy.
 * Because of that, the optional flags default to false, the text fields default to empty, and
 * segmentIndex defaults to 0.
 */
package com.obbevia.privatechat.ui.chat.model

import androidx.compose.ui.graphics.Color

/**
 * 聊天列表里的一个气泡：一条消息，或 AI 回复（ai_json）拆出的一段。
 * [sourceMessageId] 是它所在的那条存储消息，[segmentIndex] 是段号（非分段消息为 0）。
 */
data class ChatUiMessage(
    val id: Long,
    val senderName: String,
    val senderColor: Color,
    val content: String,
    val timestamp: Long,
    /** 用户自己发的消息。 */
    val isOperator: Boolean,
    val avatarUri: String,
    val mode: String,
    val sourceMessageId: Long,
    val segmentIndex: Int = 0,
    val isAiSegment: Boolean = false,
    val isSystem: Boolean = false,
    val isNarration: Boolean = false,
    val emotion: String = "",
    val isEmotionFallback: Boolean = false,
    val isSendFailed: Boolean = false,
    val giftReplyFailed: Boolean = false,
    val isGift: Boolean = false,
    val giftName: String = "",
    val giftRecipients: List<String> = emptyList(),
    val imageUri: String = "",
    val imageStatus: String = "",
    /** 早于会话重新开始时刻的旧篇章消息，淡显。 */
    val isArchived: Boolean = false
) {
    /**
     * Alias of isOperator, so the two names always agree.
     */
    val isMe: Boolean get() = isOperator
    /**
     * Alias of sourceMessageId. Several bubbles split from one AI reply share this value and
     * differ only by segmentIndex.
     */
    val originalMessageId: Long get() = sourceMessageId
}
