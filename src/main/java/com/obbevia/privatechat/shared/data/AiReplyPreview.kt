/*
 * Turns stored AI reply JSON into one line of text: a leading bracket selects the group form, any
 * other text is tried as a single reply, and a parse failure or empty text gives null.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.GroupMsgResult
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 把 AI 的 JSON 回复变成一行可读预览。
 */
object AiReplyPreview {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 依次取分段内容、台词、旁白（群聊取各成员发言），截到 maxLength；不是回复 JSON 或没有文字时返回 null。
     */
    fun extract(content: String, maxLength: Int): String? {
        // 群聊的一轮回复是成员发言的数组，预览写成"成员：发言"。
        if (content.trimStart().startsWith("[")) {
            // Example: members A saying "Hi" and B saying " ok " give "A：Hi B：ok". A failed parse
            // returns null without trying the single-reply form.
            return runCatching { json.decodeFromString(ListSerializer(GroupMsgResult.serializer()), content) }.getOrNull()
                ?.joinToString(" ") { "${it.speaker}：${it.message.trim()}" }?.takeIf { it.isNotBlank() }?.take(maxLength)
        }
        val reply = runCatching { json.decodeFromString(OfflineModeResponse.serializer(), content) }
            .getOrNull() ?: return null
        // Segments win; when they are all blank the dialogue is used, and narration only when the
        // dialogue is blank too.
        val text = reply.segments.orEmpty().joinToString(" ") { it.content.trim() }.trim()
            .ifBlank { reply.dialogue.ifBlank { reply.narration }.trim() }
        return text.takeIf { it.isNotBlank() }?.take(maxLength)
    }
}
