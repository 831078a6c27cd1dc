/*
 * Sends one chat attempt, labelling attempt 0 Moment and every later retry MomentContentRetry, and
 * returns the ChatCallResult unchanged.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.viewmodel.shared.SharedUtils

internal suspend fun MainViewModel.requestAttemptChat(
    attemptMessages: List<AiMessage>,
    attempt: Int
): SharedUtils.ChatCallResult {
    val label = if (attempt == 0) "Moment" else "MomentContentRetry"
    return sharedUtils.chatResult(attemptMessages, label)
}
