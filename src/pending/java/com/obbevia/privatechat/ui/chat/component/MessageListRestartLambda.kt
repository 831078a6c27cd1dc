package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage

/**
 * 重组时以相同参数重新调用 MessageList。
 */
internal class MessageListRestartLambda(val speakingMessageKey: String?, val displayMessages: List<ChatUiMessage>, val listState: LazyListState, val onRecall: (Long, Int) -> Unit, val onRegenerate: ((Long) -> Unit)?, val onContinue: ((Long) -> Unit)?, val onRetry: ((Long) -> Unit)?, val onSenderClick: (String) -> Unit, val isLoadingOlder: Boolean, val extraItems: List<@Composable LazyItemScope.() -> Unit>, val hasMore: Boolean, val anchorId: Long, val loadingItem: @Composable LazyItemScope.() -> Unit, val onLoadOlder: (Long) -> Unit, val onScrollToBottom: () -> Unit, val autoScroll: Boolean, val isGenerating: Boolean, val lastSeenTime: Long, val showTimestamps: Boolean, val onDismiss: () -> Unit, val latestRoleReplyId: Long?, val onRefresh: () -> Unit, val onMessageAction: (Long, Int) -> Unit, val onPlay: (ChatUiMessage) -> Unit, val sessionId: String, val modifier: Modifier, val changed: Int, val changed1: Int, val changed2: Int, val changed3: Int) : Function2<Composer, Int, Unit> {
    /**
     * The changed, changed1, changed2 and changed3 values are fixed at construction and passed
     * back as they were; only composer and force come from the caller. Keep this argument order
     * identical to restartMessageList, since many neighbouring parameters share a type and a swap
     * would still compile.
     */
    override fun invoke(composer: Composer, force: Int) {
        return restartMessageList(speakingMessageKey, displayMessages, listState, onRecall, onRegenerate, onContinue, onRetry, onSenderClick, isLoadingOlder, extraItems, hasMore, anchorId, loadingItem, onLoadOlder, onScrollToBottom, autoScroll, isGenerating, lastSeenTime, showTimestamps, onDismiss, latestRoleReplyId, onRefresh, onMessageAction, onPlay, sessionId, modifier, changed, changed1, changed2, changed3, composer, force)
    }
}
