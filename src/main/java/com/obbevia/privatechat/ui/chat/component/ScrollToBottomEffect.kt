/*
 * Holds a message list and list state so that invoking it scrolls the list to its bottom through
 * scrollToBottom.
 */
package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.lazy.LazyListState

import com.obbevia.privatechat.ui.chat.model.ChatUiMessage

internal class ScrollToBottomEffect(
    private val displayMessages: List<ChatUiMessage>,
    private val listState: LazyListState,
) {
    /**
     * Suspends for as long as scrollToBottom does, so the caller resumes only after it returns.
     */
    suspend fun invoke() {
        scrollToBottom(displayMessages, listState)
    }
}
