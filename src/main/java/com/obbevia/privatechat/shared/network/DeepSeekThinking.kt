/*
 * Decides whether a request type allows DeepSeek thinking, either by an exact match against a
 * fixed set or by a leading prefix.
 */
package com.obbevia.privatechat.shared.network

private val THINKING_REQUEST_TYPES = setOf(
    "ChatRegenerate",
    "ChatContinue",
    "VisionChat",
    "ProactivePrivate",
    "ProactivePrivateContentRetry",
    "ProactivePrivateRepeatRetry",
    "ProactivePrivateFollowUp",
    "Moment",
    "MomentContentRetry",
    "MomentComment",
    "MomentMention",
    "MomentReply",
    "Diary",
    "DiaryContentRetry",
)

private val THINKING_REQUEST_PREFIXES = listOf(
    "Chat#",
    "GroupChat#",
    "GroupChatContentRetry#",
)

/**
 * For example, "GroupChat#7" passes by prefix, but plain "Chat" matches neither list, so the
 * result is false.
 */
fun allowsDeepSeekThinking(requestType: String): Boolean =
    requestType in THINKING_REQUEST_TYPES || THINKING_REQUEST_PREFIXES.any { requestType.startsWith(it) }
