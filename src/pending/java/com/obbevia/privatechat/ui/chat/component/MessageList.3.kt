package com.obbevia.privatechat.ui.chat.component

import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage

// Read and write access to the message bubble's remembered menu and dialog flags.

private fun readShowNarrationMenu(showNarrationMenu: MutableState<Boolean>): Boolean = showNarrationMenu.value

private fun writeShowNarrationMenu(showNarrationMenu: MutableState<Boolean>, value: Boolean) {
    showNarrationMenu.value = value
}

private fun readShowMenu(showMenu: MutableState<Boolean>): Boolean = showMenu.value

private fun writeShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun readShowRetryConfirm(showRetryConfirm: MutableState<Boolean>): Boolean = showRetryConfirm.value

private fun writeShowRetryConfirm(showRetryConfirm: MutableState<Boolean>, value: Boolean) {
    showRetryConfirm.value = value
}

// Click handlers that the bubble passes on to its callers.

private fun senderClickFromNameRow(onSenderClick: (String) -> Unit, message: ChatUiMessage) {
    onSenderClick(message.senderName)
}

private fun senderClickFromMenuRow(onSenderClick: (String) -> Unit, message: ChatUiMessage) {
    onSenderClick(message.senderName)
}

// When a retry could interrupt work in progress, ask for confirmation first.
private fun retryFromMenuRow(
    retryMayInterrupt: Boolean,
    onRetry: (() -> Unit)?,
    showRetryConfirm: MutableState<Boolean>,
) {
    // Only opens the confirmation dialog; onRetry is not called here, so the retry waits on that
    // dialog's confirm action. The dialog opens even when onRetry is null.
    if (retryMayInterrupt) {
        writeShowRetryConfirm(showRetryConfirm, true)
    } else {
        // A null onRetry makes this a no-op, and no dialog is shown.
        onRetry?.invoke()
    }
}

private fun retryFromRetryDialogRow(
    retryMayInterrupt: Boolean,
    onRetry: (() -> Unit)?,
    showRetryConfirm: MutableState<Boolean>,
) {
    // Same rule as the menu row; keep both in step so either path asks before interrupting.
    if (retryMayInterrupt) {
        writeShowRetryConfirm(showRetryConfirm, true)
    } else {
        onRetry?.invoke()
    }
}
