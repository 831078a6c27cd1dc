/*
 * Wraps one reveal callback for a message and its reveal time, returning the callback's result.
 */
package com.obbevia.privatechat.ui.chat.component

import com.obbevia.privatechat.ui.chat.model.ChatUiMessage

import kotlinx.coroutines.withTimeout

internal class MessageRevealOrder(
    private val onReveal: suspend (ChatUiMessage, Long) -> Long,
    private val message: ChatUiMessage,
    private val revealedAt: Long,
) {
    suspend fun invoke(): Long =
        withTimeout(5000L) {
            onReveal(message, revealedAt)
        }
}
