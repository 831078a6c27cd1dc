/*
 * Converts one operator's raw chat messages into UI messages by sending each message through
 * MessageParser inside the incremental cache, keyed by message id. It reads the operator, profile
 * avatar and session restart cutoff from Compose State at call time. When parsing yields nothing
 * for a non-empty list, or throws, it shows each raw message as plain text instead.
 */
package com.obbevia.privatechat.ui.chat

import androidx.compose.runtime.State
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.chat.util.MessageParser
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.util.ChatTrace
import com.obbevia.privatechat.util.IncrementalMessageCache
import com.obbevia.privatechat.viewmodel.shared.UserProfile
import java.util.concurrent.CancellationException

/**
 * The State holders are read on each call, so callers get the values current at that moment rather
 * than at setup.
 */
internal fun parseChatMessages(
    cache: IncrementalMessageCache<Long, ChatMessage, List<ChatUiMessage>>,
    op: Operator,
    rawMessages: State<List<ChatMessage>>,
    userProfile: State<UserProfile>,
    sessionRestartAt: State<Long>,
): List<ChatUiMessage> {
    return try {
        // Each message is parsed alone as a one-element list with typing off, and the per-message
        // results are flattened in source order; for example, if three messages parse into 2, 0
        // and 1 items, the result holds 3 UI messages.
        val parsed = cache.map(
            sources = rawMessages.value,
            keyOf = ChatMessage::id,
        ) { message ->
            MessageParser.parse(
                messages = listOf(message),
                isTyping = false,
                operatorName = op.name,
                operatorAvatarUri = op.avatarUri,
                userAvatarUri = userProfile.value.avatarUri,
                sessionSummaryCutoff = sessionRestartAt.value,
            )
        }.flatten()
        // If parsing drops everything, show the raw messages as plain text instead.
        val fallbackResult = if (parsed.isEmpty() && rawMessages.value.isNotEmpty()) {
            // Empty input skips this branch and returns the empty parsed list; content is cut to
            // 1000 characters, so a 1500-character message shows only its first 1000.
            rawMessages.value.map { raw ->
                ChatUiMessage(
                    id = raw.id,
                    senderName = if (raw.isMe) "我" else op.name,
                    senderColor = primary,
                    content = raw.content.take(1000),
                    timestamp = raw.timestamp,
                    isOperator = raw.isMe,
                    avatarUri = if (raw.isMe) userProfile.value.avatarUri else op.avatarUri,
                    mode = raw.mode,
                    sourceMessageId = raw.id,
                )
            }
        } else {
            parsed
        }
        // Logs the operator id with the raw and final counts, which makes a fallback visible as
        // parsed equal to raw.
        ChatTrace.d("ChatScreen", "parsed op=${op.id} raw=${rawMessages.value.size} parsed=${fallbackResult.size}")
        fallbackResult
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ChatTrace.e("ChatScreen", "parse.ERROR op=${op.id} raw=${rawMessages.value.size} err=${e.message}", e)
        // Same plain-text mapping as the empty-result fallback, so a parser failure still leaves
        // every raw message on screen.
        rawMessages.value.map { raw ->
            ChatUiMessage(
                id = raw.id,
                senderName = if (raw.isMe) "我" else op.name,
                senderColor = primary,
                content = raw.content.take(1000),
                timestamp = raw.timestamp,
                isOperator = raw.isMe,
                avatarUri = if (raw.isMe) userProfile.value.avatarUri else op.avatarUri,
                mode = raw.mode,
                sourceMessageId = raw.id,
            )
        }
    }
}
