package com.obbevia.privatechat.ui.chat.util

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.shared.model.Segment
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.theme.Primary
import kotlinx.serialization.json.Json

/**
 * 把存储的私聊消息变成列表气泡：AI 回复（ai_json）按段拆开，旁白成为居中的旁白卡，
 * 台词一行一个气泡；系统提示、回复失败各有自己的样式。
 */
object MessageParser {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * AI 回复的全部段落，已撤回的也在内（段号即下标）。有 segments 时原样取用；否则旁白一段，
     * 台词按行各成一段。内容不是回复 JSON 时为 null。
     */
    fun segmentsOf(content: String): List<Segment>? {
        val reply = runCatching { json.decodeFromString(OfflineModeResponse.serializer(), content) }.getOrNull() ?: return null
        reply.segments?.let { return it }
        return listOf(Segment("narration", reply.narration.trim())).filter { it.content.isNotEmpty() } +
            reply.dialogue.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { Segment("dialogue", it) }
    }

    /** [isTyping] 不改变结果：正在回复的提示由聊天页自己显示。 */
    fun parse(
        messages: List<ChatMessage>,
        isTyping: Boolean,
        operatorName: String,
        operatorAvatarUri: String,
        userAvatarUri: String,
        sessionSummaryCutoff: Long,
    ): List<ChatUiMessage> {
        return messages.flatMap { message ->
            val base = ChatUiMessage(
                id = message.id,
                senderName = if (message.isMe) "我" else operatorName,
                senderColor = Primary,
                content = message.content,
                timestamp = message.timestamp,
                isOperator = message.isMe,
                avatarUri = if (message.isMe) userAvatarUri else operatorAvatarUri,
                mode = message.mode,
                sourceMessageId = message.id,
                emotion = message.emotion,
                isArchived = sessionSummaryCutoff > 0L && message.timestamp < sessionSummaryCutoff,
            )
            when (message.type) {
                "system" -> listOf(base.copy(senderName = "系统", isSystem = true))
                "send_failed" -> listOf(base.copy(senderName = "系统", isSendFailed = true))
                "gift_reply_failed" -> listOf(base.copy(giftReplyFailed = true))
                "ai_json" -> segmentsOf(message.content)?.let { segments ->
                    segments.mapIndexedNotNull { index, segment ->
                        if (segment.recalled || segment.content.isBlank()) return@mapIndexedNotNull null
                        val narration = segment.type == "narration"
                        base.copy(content = segment.content, segmentIndex = index, isAiSegment = true, isSystem = narration, isNarration = narration)
                    }
                } ?: listOf(base)
                else -> listOf(base)
            }
        }
    }
}
