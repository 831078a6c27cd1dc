package com.obbevia.privatechat.ui.chat.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.obbevia.privatechat.shared.data.ChatDisplayEvent
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.util.chatBottomItemIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Same id and segment pair as the list item key, joined with ':' rather than '_'.
 */
private fun eventKey(m: ChatUiMessage) = "${m.originalMessageId}:${m.segmentIndex}"

private fun localEvents(events: MutableState<List<ChatDisplayEvent>>) = events.value
private fun setLocalEvents(events: MutableState<List<ChatDisplayEvent>>, value: List<ChatDisplayEvent>) { events.value = value }
private fun revealFailedReplyIds(ids: MutableState<Set<Long>>) = ids.value
private fun setRevealFailedReplyIds(ids: MutableState<Set<Long>>, value: Set<Long>) { ids.value = value }

private fun setLastRevealedMessage(holder: MutableState<ChatUiMessage?>, value: ChatUiMessage?) { holder.value = value }
private fun lastRevealedMessage(holder: MutableState<ChatUiMessage?>) = holder.value

private fun currentRevealIndex(sheet: State<Map<Pair<Long, Int>, ChatDisplayEvent>>) = sheet.value
private fun currentProgressiveReplyIds(ids: State<HashSet<Long>>) = ids.value

/**
 * A segment counts as revealed when its whole reply is in the reveal-failed set, or when its
 * (message id, segment) pair is in the reveal index.
 */
private fun ChatUiMessage.isRevealed(
    revealFailedReplyIds: MutableState<Set<Long>>,
    revealIndex: State<Map<Pair<Long, Int>, ChatDisplayEvent>>
): Boolean = originalMessageId in revealFailedReplyIds(revealFailedReplyIds) ||
    (originalMessageId to segmentIndex) in currentRevealIndex(revealIndex)

/**
 * Only AI segments qualify: either at or after the cutoff timestamp, or with a reply id in the
 * progressive set.
 */
private fun ChatUiMessage.needsProgressiveDisplay(
    legacyMessageCutoffMillis: Long,
    progressiveReplyIds: State<HashSet<Long>>
): Boolean = isAiSegment && (
    timestamp >= legacyMessageCutoffMillis ||
        originalMessageId in currentProgressiveReplyIds(progressiveReplyIds)
    )

private fun lastBottomMessageId(holder: MutableState<Long?>) = holder.value
private fun setLastBottomMessageId(holder: MutableState<Long?>, value: Long?) { holder.value = value }
private fun lastDisplayMessageCount(holder: MutableState<Int>) = holder.value
private fun setLastDisplayMessageCount(holder: MutableState<Int>, value: Int) { holder.value = value }
private fun initialPositioned(positioned: MutableState<Boolean>) = positioned.value
private fun setInitialPositioned(positioned: MutableState<Boolean>, value: Boolean) { positioned.value = value }
private fun prependAnchorKey(holder: MutableState<String?>) = holder.value
private fun setPrependAnchorKey(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun prependAnchorOffset(holder: MutableState<Int>) = holder.value
private fun setPrependAnchorOffset(holder: MutableState<Int>, value: Int) { holder.value = value }
private fun awaitingPrepend(awaiting: MutableState<Boolean>) = awaiting.value
private fun setAwaitingPrepend(awaiting: MutableState<Boolean>, value: Boolean) { awaiting.value = value }
private fun prependLoadingStarted(started: MutableState<Boolean>) = started.value
private fun setPrependLoadingStarted(started: MutableState<Boolean>, value: Boolean) { started.value = value }
private fun initialContentSettled(settled: MutableState<Boolean>) = settled.value
private fun setInitialContentSettled(settled: MutableState<Boolean>, value: Boolean) { settled.value = value }
private fun followLatest(follow: MutableState<Boolean>) = follow.value
private fun setFollowLatest(follow: MutableState<Boolean>, value: Boolean) { follow.value = value }
private fun hasNewMessages(holder: MutableState<Boolean>) = holder.value
private fun setHasNewMessages(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

// Waits until the bottom item has been laid out, then jumps to the last item.
private suspend fun scrollToBottom(displayMessages: List<ChatUiMessage>, listState: LazyListState) {
    val bottomItemIndex = chatBottomItemIndex(displayMessages.size)
    // Suspends until the list reports more items than the bottom index for this message count, so
    // the jump below lands on an item that already exists instead of stopping short.
    snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > bottomItemIndex }
    // The last item is the trailing spacer anchor; coerceAtLeast keeps the index non-negative if
    // the count is zero.
    listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
}

private fun currentBottomScroll(scroll: State<suspend () -> Unit>) = scroll.value

private fun LazyListScope.messageListContent(
    displayMessages: List<ChatUiMessage>,
    isLoadingOlder: Boolean,
    onRecall: (ChatUiMessage, Offset) -> Unit,
    onRegenerate: (ChatUiMessage) -> Unit,
    onContinue: (ChatUiMessage) -> Unit,
    latestRoleReplyMessageId: Long?,
    onRetry: (ChatUiMessage) -> Unit,
    onSenderClick: (String) -> Unit,
    onPlay: (ChatUiMessage) -> Unit,
    speakingMessageKey: String?
) {
    // The loading indicator is always the first item, even while hidden, so the message at index i
    // sits at list index i + 1.
    item {
        OlderMessagesLoadingIndicator(visible = isLoadingOlder)
    }
    // Keys must stay unique within the list; two entries with the same message id and segment
    // index would clash.
    items(
        count = displayMessages.size,
        key = { index ->
            "${displayMessages[index].originalMessageId}_${displayMessages[index].segmentIndex}"
        }
    ) { index ->
        val message = displayMessages[index]
        ChatListItem(
            message = message,
            onRecall = onRecall,
            onRegenerate = onRegenerate,
            onContinue = onContinue,
            isLatestRoleReplyMessage = message.originalMessageId == latestRoleReplyMessageId,
            onRetry = onRetry,
            onSenderClick = onSenderClick,
            onPlay = onPlay,
            speakingMessageKey = speakingMessageKey
        )
    }
    // The anchor spacer is always the last item, which scrollToBottom targets.
    item {
        Spacer(Modifier.fillMaxWidth().height(CHAT_BOTTOM_ANCHOR_HEIGHT))
    }
}

// Resumes following the latest message: history browsing hands off to the caller,
// otherwise the list is scrolled to the bottom.
private fun returnToLatest(
    browsingHistory: Boolean,
    onReturnToLatest: (() -> Unit)?,
    scrollScope: CoroutineScope,
    followLatest: MutableState<Boolean>,
    hasNewMessages: MutableState<Boolean>,
    displayMessages: List<ChatUiMessage>,
    listState: LazyListState
) {
    // Both flags are set before either branch, so they hold whether the caller reloads or the list
    // scrolls.
    setFollowLatest(followLatest, true)
    setHasNewMessages(hasNewMessages, false)
    if (browsingHistory) {
        onReturnToLatest?.invoke()
    } else {
        // The scroll runs in a coroutine because it suspends until layout catches up; it uses the
        // message list passed at call time.
        scrollScope.launch {
            scrollToBottom(displayMessages, listState)
        }
    }
}

@Composable
private fun OlderMessagesLoadingIndicator(visible: Boolean) {
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
    }
}
