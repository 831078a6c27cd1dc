/*
 * Turns stored chat messages into list bubbles for both private and group chats. Each path first
 * builds one base bubble per stored message: inline for private chat, through groupBubble for
 * group chat. An ai_json message is then expanded into one bubble per visible segment or reply,
 * while the system, send-failure and gift types are marked through copy. Split bubbles keep the
 * stored id as sourceMessageId and their position as segmentIndex. fallbackMessages reuses
 * groupBubble without any type handling, and no state is kept between calls beyond the two fixed
 * decoders.
 */
package com.obbevia.privatechat.ui.chat.util

import androidx.compose.ui.graphics.Color
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.Gift
import com.obbevia.privatechat.shared.model.GroupMsgResult
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.shared.model.Segment
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.theme.Primary
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 把存储的私聊与群聊消息变成列表气泡：AI 回复（ai_json）按段拆开，旁白成为居中的旁白卡，
 * 台词一行一个气泡；系统提示、回复失败、礼物各有自己的样式。
 */
object MessageParser {
    /**
     * ignoreUnknownKeys lets reply JSON carry undeclared fields instead of failing to decode,
     * which would drop the message back to a plain bubble.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Decodes the group reply payload, which is a JSON array of GroupMsgResult objects.
     */
    private val groupReplies = ListSerializer(GroupMsgResult.serializer())

    /**
     * AI 回复的全部段落，已撤回的也在内（段号即下标）。有 segments 时原样取用；否则旁白一段，
     * 台词按行各成一段。内容不是回复 JSON 时为 null。
     */
    fun segmentsOf(content: String): List<Segment>? {
        // Any decode failure, plain-text content included, yields null, so parse shows the raw
        // message instead.
        val reply = runCatching { json.decodeFromString(OfflineModeResponse.serializer(), content) }.getOrNull() ?: return null
        // Explicit segments are returned untouched, recalled ones included, so list positions stay
        // usable as segment numbers.
        reply.segments?.let { return it }
        // The fallback puts narration first, then each non-blank trimmed dialogue line. For
        // example, empty narration with dialogue "Hi\n\n Bye " gives the segments "Hi" and "Bye"
        // at indices 0 and 1.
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
        // flatMap lets one stored message yield zero, one or several bubbles. A cutoff of 0 or
        // less disables archiving; with a cutoff of 1000, timestamp 999 is archived and 1000 is
        // not.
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
            // Unknown types, and ai_json content that fails to decode, end as the unchanged base
            // bubble.
            when (message.type) {
                "system" -> listOf(base.copy(senderName = "系统", isSystem = true))
                "send_failed" -> listOf(base.copy(senderName = "系统", isSendFailed = true))
                "gift_hidden" -> listOf(gift(base, message.content))
                "gift_reply_failed" -> listOf(gift(base.copy(giftReplyFailed = true), message.content))
                "ai_json" -> segmentsOf(message.content)?.let { segments ->
                    segments.mapIndexedNotNull { index, segment ->
                        if (segment.recalled || segment.content.isBlank()) return@mapIndexedNotNull null
                        // Skipped segments still consume an index, so segments [a, recalled b, c]
                        // give segmentIndex 0 and 2. Narration is flagged as both system and
                        // narration, and every segment keeps the base sender.
                        val narration = segment.type == "narration"
                        base.copy(content = segment.content, segmentIndex = index, isAiSegment = true, isSystem = narration, isNarration = narration)
                    }
                } ?: listOf(base)
                else -> listOf(base)
            }
        }
    }

    /**
     * 群聊消息：成员回复（ai_json，[GroupMsgResult] 的数组）每句发言一个气泡，带发言者的颜色与头像，旁白成为旁白卡；
     * 发言没写情绪时由 [emotionResolver]（发言者 id、名字、消息时刻）补上。其余消息一条一个气泡，
     * [isOperatorChat] 时非用户的普通消息也按发言者取颜色与头像。早于 [restartedAtMs] 的消息淡显。
     */
    fun parse(
        messages: List<ChatMessage>,
        isOperatorChat: Boolean,
        senderColorProvider: (String) -> Color,
        senderAvatarUriProvider: (String) -> String,
        userAvatarUri: String,
        restartedAtMs: Long?,
        emotionResolver: ((String, String, Long) -> String)?,
    ): List<ChatUiMessage> = messages.flatMap { message ->
        val base = groupBubble(message, isOperatorChat, senderColorProvider, senderAvatarUriProvider, userAvatarUri, restartedAtMs)
        // Only ai_json is decoded. A failed decode leaves replies null, no type branch below
        // matches, and the message ends as a plain bubble.
        val replies = if (message.type == "ai_json") runCatching { json.decodeFromString(groupReplies, message.content) }.getOrNull() else null
        when {
            // Blank replies are dropped but keep their array index as segmentIndex. Colour and
            // avatar come from reply.speaker, not from the stored sender.
            replies != null -> replies.mapIndexedNotNull { index, reply ->
                if (reply.message.isBlank()) return@mapIndexedNotNull null
                val narration = reply.type == "narration"
                // The resolver runs only for a non-narration reply with a blank emotion, and a
                // null resolver gives empty. For example, a blank emotion with a resolver
                // returning "happy" gives emotion "happy" and isEmotionFallback true; a given
                // "sad" skips the resolver and leaves fallback false.
                val resolved = if (reply.emotion.isBlank() && !narration) emotionResolver?.invoke(reply.speakerId, reply.speaker, message.timestamp).orEmpty() else ""
                base.copy(
                    senderName = reply.speaker, senderColor = senderColorProvider(reply.speaker), avatarUri = senderAvatarUriProvider(reply.speaker),
                    content = reply.message, segmentIndex = index, isAiSegment = true, isSystem = narration, isNarration = narration,
                    emotion = reply.emotion.ifBlank { resolved }, isEmotionFallback = resolved.isNotBlank(),
                )
            }
            // Same type mapping as the private parse, applied to the group base bubble.
            message.type == "system" -> listOf(base.copy(senderName = "系统", isSystem = true))
            message.type == "send_failed" -> listOf(base.copy(senderName = "系统", isSendFailed = true))
            message.type == "gift_hidden" -> listOf(gift(base, message.content))
            message.type == "gift_reply_failed" -> listOf(gift(base.copy(giftReplyFailed = true), message.content))
            else -> listOf(base)
        }
    }

    /** 礼物消息显示为礼物卡片（名字、收礼人、图片）；内容读不出礼物时仍是普通气泡。 */
    private fun gift(base: ChatUiMessage, content: String): ChatUiMessage =
        Gift.parse(content)?.let { base.copy(isGift = true, giftName = it.name, giftRecipients = it.recipients, imageUri = it.imageUri) } ?: base

    /** 群聊解析不成时：每条存储消息原样一个气泡，内容截到 1000 字。 */
    fun fallbackMessages(
        rawMessages: List<ChatMessage>,
        isOperatorChat: Boolean,
        senderColorProvider: (String) -> Color,
        senderAvatarUriProvider: (String) -> String,
        userAvatarUri: String,
        restartedAtMs: Long?,
    ): List<ChatUiMessage> = rawMessages.map { message ->
        groupBubble(message, isOperatorChat, senderColorProvider, senderAvatarUriProvider, userAvatarUri, restartedAtMs)
            .let { it.copy(content = it.content.take(1000)) }
    }

    /**
     * Shared by the group parse and fallbackMessages. The user's own messages always get
     * userAvatarUri and the name from the literal.
     */
    private fun groupBubble(
        message: ChatMessage,
        isOperatorChat: Boolean,
        senderColorProvider: (String) -> Color,
        senderAvatarUriProvider: (String) -> String,
        userAvatarUri: String,
        restartedAtMs: Long?,
    ): ChatUiMessage {
        // Per-sender colour and avatar apply only to others' messages in an operator chat;
        // otherwise the colour is Primary and the avatar empty. A message is archived only when
        // restartedAtMs is non-null and later than its timestamp.
        val bySender = !message.isMe && isOperatorChat
        return ChatUiMessage(
            id = message.id,
            senderName = if (message.isMe) "我" else message.senderName,
            senderColor = if (bySender) senderColorProvider(message.senderName) else Primary,
            content = message.content,
            timestamp = message.timestamp,
            isOperator = message.isMe,
            avatarUri = if (message.isMe) userAvatarUri else if (bySender) senderAvatarUriProvider(message.senderName) else "",
            mode = message.mode,
            sourceMessageId = message.id,
            emotion = message.emotion,
            isArchived = restartedAtMs != null && message.timestamp < restartedAtMs,
        )
    }
}
