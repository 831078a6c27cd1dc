/*
 * Turns a group's stored raw messages into UI chat rows on a background dispatcher. It first
 * builds an optional emotion lookup from the saved turn state. It then parses with MessageParser,
 * using parsedSenderAvatar for sender avatars. If the parse comes back empty, the raw list is
 * mapped directly with safeSenderAvatar. If it throws, the raw list is mapped directly with
 * fallbackSenderAvatar. Cancellation is always rethrown, so a cancelled caller never receives
 * fallback rows.
 */
package com.obbevia.privatechat.ui.group

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.chat.util.MessageParser
import com.obbevia.privatechat.util.ChatTrace
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.GroupEmotionRules
import com.obbevia.privatechat.viewmodel.shared.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parse stored raw group messages into UI chat messages on [Dispatchers.Default].
 *
 * If parsing throws, or yields nothing while raw messages exist, the stored
 * messages are mapped directly via [MessageParser.fallbackMessages] and the
 * fallback is logged.
 */
internal suspend fun buildGroupChatMessages(
    groupId: String,
    groupMessages: State<List<ChatMessage>>,
    groupRestartAt: State<Long?>,
    profile: State<UserProfile>,
    settings: SettingsRepository,
    allOperators: State<List<Operator>>,
    senderColor: (String) -> Color
): List<ChatUiMessage> {
    // Everything below runs on the Default pool, including the settings reads, and the caller
    // suspends until the list is returned.
    return withContext(Dispatchers.Default) {
        // Emotion lookup for recalled turns; disabled while an archive context is active.
        val emotionResolver: ((String, String, Long) -> String)? = runCatching<((String, String, Long) -> String)?> {
            // Any exception in this block becomes a null resolver, so parsing continues without
            // emotions instead of failing.
            if (settings.getBoolean("archive_context_active_${groupId}", false)) {
                null
            } else {
                val turnState = settings.getGroupTurnState(groupId)
                // A missing turn state is passed to parseEmotionSnapshot as an empty string.
                val emotionSnapshot = GroupEmotionRules.parseEmotionSnapshot(turnState?.memberEmotions ?: "")
                val turnStateAt = turnState?.updatedAt ?: 0L
                // A resolver exists only when the snapshot has entries and the update time is
                // positive, so a null turn state (time 0) gives none. The resolver returns "" when
                // the message time is outside the fallback window. Otherwise it looks up the
                // trimmed speaker id, then the trimmed name, skipping blank keys. For example, id
                // " " and name "Ann" look up only "Ann". A miss yields "".
                if (emotionSnapshot.isEmpty() || turnStateAt <= 0L) null
                else { speakerId: String, speakerName: String, messageTimestamp: Long ->
                    if (!GroupEmotionRules.isFallbackWithinWindow(messageTimestamp, turnStateAt)) ""
                    else listOf(speakerId.trim(), speakerName.trim())
                        .filter { it.isNotBlank() }
                        .firstNotNullOfOrNull { emotionSnapshot[it] }
                        .orEmpty()
                }
            }
        }.getOrNull()
        try {
            val parsed = MessageParser.parse(
                groupMessages.value,
                isOperatorChat = true,
                senderColorProvider = senderColor,
                senderAvatarUriProvider = parsedSenderAvatar(allOperators),
                userAvatarUri = profile.value.avatarUri,
                restartedAtMs = groupRestartAt.value,
                emotionResolver = emotionResolver,
            )
            // Falls back only when there was raw input. An empty raw list gives an empty result
            // with no log.
            val result = if (parsed.isEmpty() && groupMessages.value.isNotEmpty()) {
                DebugLogger.diagnostic(
                    tag = "GroupChat/ParseFallback",
                    detail = "groupId=$groupId,rawCount=${groupMessages.value.size},reason=empty_parse_result"
                )
                MessageParser.fallbackMessages(
                    rawMessages = groupMessages.value,
                    isOperatorChat = true,
                    senderColorProvider = senderColor,
                    senderAvatarUriProvider = safeSenderAvatar(allOperators),
                    userAvatarUri = profile.value.avatarUri,
                    restartedAtMs = groupRestartAt.value,
                )
            } else {
                parsed
            }
            // This logs the size of the MessageParser result, not the returned list, so a fallback
            // shows parsed=0.
            ChatTrace.d("GroupScreen", "parsed group=$groupId raw=${groupMessages.value.size} parsed=${parsed.size}")
            result
        } catch (e: CancellationException) {
            throw e  // never swallow structured concurrency cancellation
        } catch (e: Exception) {
            // Other exceptions are logged with their message to the trace. The diagnostic gets
            // only the exception class name.
            ChatTrace.e(
                "GroupScreen",
                "parse.ERROR group=$groupId raw=${groupMessages.value.size} err=${e.message}",
                e,
            )
            DebugLogger.diagnostic(
                tag = "GroupChat/ParseFallback",
                detail = "groupId=$groupId,rawCount=${groupMessages.value.size},error=${e.javaClass.simpleName}"
            )
            // This fallback call sits outside any try, so an exception thrown here propagates to
            // the caller.
            MessageParser.fallbackMessages(
                rawMessages = groupMessages.value,
                isOperatorChat = true,
                senderColorProvider = senderColor,
                senderAvatarUriProvider = fallbackSenderAvatar(allOperators),
                userAvatarUri = profile.value.avatarUri,
                restartedAtMs = groupRestartAt.value,
            )
        }
    }
}
