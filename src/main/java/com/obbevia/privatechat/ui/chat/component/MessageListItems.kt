/*
 * Builds the lazy items of the chat message list and draws each message as a bubble, gift card,
 * narration panel or system line. messageItems lays out the list in a fixed order: a loading
 * indicator for older history at the top, one keyed item per display message, and a spacer at the
 * bottom. scrollToBottom waits until the list's layout includes the bottom item and then jumps to
 * the last item, which is that spacer. returnToLatest resets the follow and new-message flags and
 * then either hands control to the caller or launches that scroll. Many small private functions
 * read or replace the value of MutableState or State holders that callers own, so any Compose
 * reader of those holders recomposes on each write. isRevealed and needsProgressiveDisplay are
 * pure checks over message ids, segment indexes and timestamps.
 */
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
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.ui.chat.formatChatTime
import com.obbevia.privatechat.ui.common.*
import com.obbevia.privatechat.ui.theme.*
import com.obbevia.privatechat.ui.theme.AccentBlue as accentBlue
import com.obbevia.privatechat.ui.theme.BubbleMine as bubbleMine
import com.obbevia.privatechat.ui.theme.BubbleMineEnd as bubbleMineEnd
import com.obbevia.privatechat.ui.theme.BubbleOther as bubbleOther
import com.obbevia.privatechat.ui.theme.Card as card
import com.obbevia.privatechat.ui.theme.ErrorRed as errorRed
import com.obbevia.privatechat.ui.theme.Primary as primary
import com.obbevia.privatechat.ui.theme.Stroke as stroke
import com.obbevia.privatechat.ui.theme.TextPrimary as textPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary as textTertiary

/**
 * Joins originalMessageId and segmentIndex with a colon, so message 42 segment 1 gives "42:1". The
 * list item keys in messageItems use an underscore ("42_1"), so the two strings are not
 * interchangeable.
 */
internal fun eventKey(m: ChatUiMessage) = "${m.originalMessageId}:${m.segmentIndex}"

/**
 * Plain read and write accessors for the displayed event list. A write replaces the whole list
 * instead of changing it in place, so a reader sees either the old list or the new one.
 */
private fun localEvents(events: MutableState<List<ChatDisplayEvent>>) = events.value
private fun setLocalEvents(events: MutableState<List<ChatDisplayEvent>>, value: List<ChatDisplayEvent>) { events.value = value }
/**
 * Holds ids of original messages whose reveal failed. isRevealed treats every segment of such a
 * message as revealed.
 */
private fun revealFailedReplyIds(ids: MutableState<Set<Long>>) = ids.value
private fun setRevealFailedReplyIds(ids: MutableState<Set<Long>>, value: Set<Long>) { ids.value = value }

/**
 * Holds the last revealed message, or null when none has been stored.
 */
private fun setLastRevealedMessage(holder: MutableState<ChatUiMessage?>, value: ChatUiMessage?) { holder.value = value }
private fun lastRevealedMessage(holder: MutableState<ChatUiMessage?>) = holder.value

/**
 * The reveal index is keyed by the pair (originalMessageId, segmentIndex), the same pair
 * isRevealed looks up.
 */
private fun currentRevealIndex(sheet: State<Map<Pair<Long, Int>, ChatDisplayEvent>>) = sheet.value
/**
 * Reads the id set behind a State, so a Compose reader recomposes when a new set is assigned to
 * it.
 */
private fun currentProgressiveReplyIds(ids: State<HashSet<Long>>) = ids.value

/**
 * True when the whole original message is in the failed set, or when its exact (id, segment) pair
 * is in the index. For example, with failed set {7}, message 7 segment 3 counts as revealed
 * whatever the index holds. Message 8 segment 0 does not count when the index holds only (8, 1).
 */
internal fun isRevealed(
    revealFailedReplyIds: Set<Long>,
    revealIndex: Map<Pair<Long, Int>, ChatDisplayEvent>,
    message: ChatUiMessage
): Boolean = message.originalMessageId in revealFailedReplyIds ||
    (message.originalMessageId to message.segmentIndex) in revealIndex

/**
 * Only AI segments qualify; any other message gives false. The cutoff is inclusive: with a cutoff
 * of 1000, a timestamp of 1000 qualifies and 999 does not, unless the message's originalMessageId
 * is in progressiveReplyIds.
 */
internal fun needsProgressiveDisplay(
    legacyMessageCutoffMillis: Long,
    progressiveReplyIds: Set<Long>,
    message: ChatUiMessage
): Boolean = message.isAiSegment && (
    message.timestamp >= legacyMessageCutoffMillis ||
        message.originalMessageId in progressiveReplyIds
    )

/**
 * Holds the id of the message last seen at the bottom of the list, or null.
 */
private fun lastBottomMessageId(holder: MutableState<Long?>) = holder.value
private fun setLastBottomMessageId(holder: MutableState<Long?>, value: Long?) { holder.value = value }
/**
 * Holds the message count from an earlier pass, so it can be compared with the current count.
 */
private fun lastDisplayMessageCount(holder: MutableState<Int>) = holder.value
private fun setLastDisplayMessageCount(holder: MutableState<Int>, value: Int) { holder.value = value }
/**
 * Flag for whether the list has been given its first position.
 */
private fun initialPositioned(positioned: MutableState<Boolean>) = positioned.value
private fun setInitialPositioned(positioned: MutableState<Boolean>, value: Boolean) { positioned.value = value }
/**
 * Stores a nullable item key together with an integer offset. The two are separate holders, so
 * callers must set them as a pair.
 */
private fun prependAnchorKey(holder: MutableState<String?>) = holder.value
private fun setPrependAnchorKey(holder: MutableState<String?>, value: String?) { holder.value = value }
private fun prependAnchorOffset(holder: MutableState<Int>) = holder.value
private fun setPrependAnchorOffset(holder: MutableState<Int>, value: Int) { holder.value = value }
/**
 * Flags for a pending prepend of older messages and for whether its loading has begun.
 */
private fun awaitingPrepend(awaiting: MutableState<Boolean>) = awaiting.value
private fun setAwaitingPrepend(awaiting: MutableState<Boolean>, value: Boolean) { awaiting.value = value }
private fun prependLoadingStarted(started: MutableState<Boolean>) = started.value
private fun setPrependLoadingStarted(started: MutableState<Boolean>, value: Boolean) { started.value = value }
/**
 * Flag for whether the first content has settled.
 */
private fun initialContentSettled(settled: MutableState<Boolean>) = settled.value
private fun setInitialContentSettled(settled: MutableState<Boolean>, value: Boolean) { settled.value = value }
/**
 * Written to true by returnToLatest.
 */
private fun followLatest(follow: MutableState<Boolean>) = follow.value
private fun setFollowLatest(follow: MutableState<Boolean>, value: Boolean) { follow.value = value }
/**
 * Cleared by returnToLatest.
 */
private fun hasNewMessages(holder: MutableState<Boolean>) = holder.value
private fun setHasNewMessages(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

// Waits until the bottom item has been laid out, then jumps to the last item.
internal suspend fun scrollToBottom(displayMessages: List<ChatUiMessage>, listState: LazyListState) {
    // The index the list must reach comes from chatBottomItemIndex, based on the current message
    // count.
    val bottomItemIndex = chatBottomItemIndex(displayMessages.size)
    // snapshotFlow emits totalItemsCount each time the layout changes, and first suspends until
    // the count exceeds bottomItemIndex. Scrolling before that point would aim at a list that does
    // not yet hold the bottom item.
    snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > bottomItemIndex }
    // Targets the final item, which messageItems makes the bottom spacer. With 3 messages the list
    // has 5 items, so the target is index 4. coerceAtLeast(0) turns -1 into 0 when the count is 0.
    listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
}

/**
 * Reads the current scroll action stored in a State, so a caller can swap the lambda without
 * re-creating the holder.
 */
private fun currentBottomScroll(scroll: State<suspend () -> Unit>) = scroll.value

/** Height of the spacer after the last bubble; the list scrolls to it to show the newest message. */
internal val CHAT_BOTTOM_ANCHOR_HEIGHT = 12.dp

/**
 * Emits, in order: the loading indicator at index 0, the messages at indexes 1 through size, and
 * the spacer at index size + 1. The indicator item is emitted even when it is hidden, so message
 * positions stay shifted by one.
 */
internal fun LazyListScope.messageItems(
    displayMessages: List<ChatUiMessage>,
    isLoadingOlder: Boolean,
    onRecall: (Long, Int) -> Unit,
    onRegenerate: ((Long) -> Unit)?,
    onContinue: ((Long) -> Unit)?,
    latestRoleReplyMessageId: Long?,
    onRetry: ((Long) -> Unit)?,
    onSenderClick: ((String) -> Unit)?,
    onPlay: ((ChatUiMessage) -> Unit)?,
    speakingMessageKey: String?
) {
    // This item stays in the list whether or not loading is under way. AnimatedVisibility only
    // fades its content in or out.
    item {
        OlderMessagesLoadingIndicator(visible = isLoadingOlder)
    }
    // Keys use originalMessageId and segmentIndex, so items keep their identity and scroll
    // position when older messages are prepended. Two messages with the same id and segment would
    // give a duplicate key, which a Compose lazy list rejects with an exception.
    items(
        count = displayMessages.size,
        key = { index ->
            "${displayMessages[index].originalMessageId}_${displayMessages[index].segmentIndex}"
        }
    ) { index ->
        MessageListMessageItem(
            displayMessages, onRecall, onRegenerate, onContinue, latestRoleReplyMessageId, onRetry, onSenderClick, onPlay,
            speakingMessageKey, index
        )
    }
    // The last item of the list and the target of scrollToBottom. Its height is
    // CHAT_BOTTOM_ANCHOR_HEIGHT.
    item {
        Spacer(Modifier.fillMaxWidth().height(CHAT_BOTTOM_ANCHOR_HEIGHT))
    }
}

// Resumes following the latest message: history browsing hands off to the caller,
// otherwise the list is scrolled to the bottom.
internal fun returnToLatest(
    browsingHistory: Boolean,
    onReturnToLatest: (() -> Unit)?,
    scrollScope: CoroutineScope,
    followLatest: MutableState<Boolean>,
    hasNewMessages: MutableState<Boolean>,
    displayMessages: List<ChatUiMessage>,
    listState: LazyListState
) {
    // Both flags are set before the branch, so either path leaves followLatest true and
    // hasNewMessages false, even when onReturnToLatest is null and nothing else happens.
    setFollowLatest(followLatest, true)
    setHasNewMessages(hasNewMessages, false)
    if (browsingHistory) {
        // When onReturnToLatest is null, the call does nothing and no scroll is launched.
        onReturnToLatest?.invoke()
    } else {
        // Launched in scrollScope because scrollToBottom suspends until layout catches up. It uses
        // the displayMessages passed in now to compute the bottom index.
        scrollScope.launch {
            scrollToBottom(displayMessages, listState)
        }
    }
}

/**
 * Fades the spinner in and out. Once the fade-out ends, AnimatedVisibility removes the content, so
 * the hidden item takes no height.
 */
@Composable
private fun OlderMessagesLoadingIndicator(visible: Boolean) {
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // A full-width row with 12dp of vertical padding that centres a 24dp spinner.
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

/**
 * The opt-in is needed for combinedClickable. The bubble chooses one layout, in this order: gift
 * card, then system message (narration panel or plain line), then the regular bubble with its
 * long-press menu and retry dialog.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: ChatUiMessage,
    showTime: Boolean,
    onRecall: () -> Unit,
    onRegenerate: (() -> Unit)?,
    onContinue: (() -> Unit)?,
    onRetry: (() -> Unit)?,
    retryMayInterrupt: Boolean,
    onSenderClick: ((String) -> Unit)?,
    onPlay: ((ChatUiMessage) -> Unit)?,
    isSpeaking: Boolean,
) {
    // Archived messages are drawn at 45% opacity; this value is applied in the gift, narration,
    // system and regular branches alike.
    val archivedAlpha = if (message.isArchived) 0.45f else 1f
    // Gift is checked first, so a message flagged as both gift and system is drawn as a gift card.
    if (message.isGift) {
        // onRetry is passed on only when giftReplyFailed is set; otherwise the card gets null.
        GiftMessageCard(
            message = message,
            showTime = showTime,
            alpha = archivedAlpha,
            onRetry = if (message.giftReplyFailed) onRetry else null,
        )
        return
    }
    if (message.isSystem) {
        // Narration gets a long-press menu with copy and recall. The empty onClick is there
        // because combinedClickable needs an onClick, so a tap does nothing.
        if (message.isNarration) {
            val context = LocalContext.current
            // remember keeps the menu flag across recompositions of this bubble only, so each
            // narration item has its own menu state.
            val showNarrationMenu = remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(archivedAlpha)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = { showNarrationMenu.value = true },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The panel takes 90% of the width. isRhodesTerminal() switches its shape, its
                // border colour and the extra header, and it is checked again on each
                // recomposition.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .clip(if (isRhodesTerminal()) terminalPanelShape else RoundedCornerShape(16.dp))
                        .background(card.copy(alpha = 0.88f))
                        .border(
                            1.dp,
                            if (isRhodesTerminal()) accentBlue.copy(alpha = 0.35f) else stroke,
                            if (isRhodesTerminal()) terminalPanelShape else RoundedCornerShape(16.dp),
                        )
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column {
                        if (isRhodesTerminal()) {
                            // The header appears only in the terminal style. The text below then
                            // gets 3dp of top padding, and 0dp otherwise.
                            Text(
                                text = "SCENE LOG // 旁白",
                                color = accentBlue,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp,
                            )
                        }
                        Text(
                            text = message.content,
                            color = textPrimary,
                            fontSize = 14.sp,
                            fontStyle = FontStyle.Italic,
                            lineHeight = 20.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                            modifier = Modifier.padding(top = if (isRhodesTerminal()) 3.dp else 0.dp),
                        )
                    }
                }
                // The menu sits inside the outer Box, so it is anchored to the narration row.
                ThemedDropdownMenu(expanded = showNarrationMenu.value, onDismissRequest = { showNarrationMenu.value = false }) {
                    // Copies the raw content to the clipboard when the service casts to
                    // ClipboardManager. The toast is shown either way.
                    DropdownMenuItem(
                        text = { Text("复制") },
                        onClick = {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            cm?.setPrimaryClip(ClipData.newPlainText("msg", message.content))
                            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                            showNarrationMenu.value = false
                        },
                    )
                    // Calls onRecall and then closes the menu. The caller decides what recall
                    // means.
                    DropdownMenuItem(
                        text = { Text("撤回") },
                        onClick = {
                            onRecall()
                            showNarrationMenu.value = false
                        },
                    )
                }
            }
        } else {
            // Non-narration system messages are a centred 12sp line with no interaction.
            Text(
                text = message.content,
                color = textTertiary,
                fontSize = 12.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(archivedAlpha)
                    .padding(horizontal = 32.dp, vertical = 6.dp),
            )
        }
        // This return keeps every system message out of the regular bubble code below.
        return
    }

    // The regular bubble owns two remembered flags: one for the long-press menu and one for the
    // retry confirmation dialog.
    val context = LocalContext.current
    val showMenu = remember { mutableStateOf(false) }
    val showRetryConfirm = remember { mutableStateOf(false) }
    val isMe = message.isMe
    val bubbleColor = if (isMe) bubbleMine else bubbleOther
    // The terminal shape overrides both sides. Otherwise, a bubble from me has its small 4dp
    // corner at the top end.
    val bubbleShape = if (isRhodesTerminal()) {
        terminalPanelShape
    } else if (isMe) {
        RoundedCornerShape(topStart = 16.dp, topEnd = 4.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
    } else {
        // Others' bubbles get the small corner at the top start
        RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
    }

    // An optional centred time row, then the bubble row. The caller decides showTime.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(archivedAlpha)
            .padding(horizontal = 12.dp, vertical = 2.dp),
    ) {
        // This centred time is separate from the small time shown beside the sender name in the
        // name row.
        if (showTime) {
            Text(
                text = formatChatTime(message.timestamp),
                color = textTertiary,
                fontSize = 12.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            )
        }
        // The Box holds both the row and the dropdown menu, so the menu is anchored to the bubble
        // row.
        Box(contentAlignment = Alignment.TopStart) {
            // A long press anywhere on the full-width row opens the menu. The empty onClick leaves
            // taps unhandled.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = {},
                        onLongClick = { showMenu.value = true },
                    ),
                horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // For others, the avatar is on the start side and becomes clickable only when
                // onSenderClick is provided.
                if (!isMe) {
                    OperatorAvatarImage(
                        avatarUri = message.avatarUri,
                        name = message.senderName,
                        modifier = if (onSenderClick != null) {
                            Modifier.size(36.dp).clickable { onSenderClick(message.senderName) }
                        } else {
                            Modifier.size(36.dp)
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Column(
                    horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
                ) {
                    // The name row appears only for others, and only when onSenderClick is
                    // non-null. It shows the name, an optional emotion tag and a small time.
                    if (!isMe && onSenderClick != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f, fill = false) lets a long name shrink and end in an
                            // ellipsis, so the emotion tag and the time stay visible.
                            Text(
                                text = message.senderName,
                                color = message.senderColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .weight(1f, fill = false)
                                    .clickable { onSenderClick(message.senderName) },
                            )
                            // 显示情绪（如有）
                            if (message.emotion.isNotBlank()) {
                                // The emotion is shown in brackets without wrapping. It uses the
                                // tertiary colour when isEmotionFallback is set.
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = "【${message.emotion}】",
                                    color = if (message.isEmotionFallback) textTertiary else textSecondary,
                                    fontSize = 10.sp,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = formatChatTime(message.timestamp),
                                color = textTertiary,
                                fontSize = 10.sp,
                            )
                        }
                        Spacer(Modifier.height(2.dp))
                    }
                    // In the terminal style, a label shows the sender and the direction: OUTBOUND
                    // for me, INBOUND for others.
                    if (isRhodesTerminal()) {
                        val direction = if (isMe) "OUTBOUND" else "INBOUND"
                        Text(
                            text = "${message.senderName} // $direction",
                            color = if (isMe) primary else accentBlue,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.35.sp,
                            modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                        )
                    }
                    // A non-null onSenderClick switches to compact sizing: a 240dp maximum width
                    // instead of 260dp, smaller padding and 15sp text instead of 16sp.
                    Box(
                        modifier = Modifier
                            .widthIn(max = if (onSenderClick != null) 240.dp else 260.dp)
                            .clip(bubbleShape)
                            .background(
                                if (isMe) {
                                    // Mine: gradient from bubbleMine to bubbleMineEnd
                                    Brush.linearGradient(
                                        colors = listOf(bubbleMine, bubbleMineEnd),
                                    )
                                } else {
                                    // Others: flat bubbleOther
                                    Brush.linearGradient(colors = listOf(bubbleColor, bubbleColor))
                                },
                            )
                            .border(
                                1.dp,
                                if (isRhodesTerminal()) {
                                    (if (isMe) primary else accentBlue).copy(alpha = 0.42f)
                                } else if (!isMe) {
                                    stroke
                                } else {
                                    // Mine: translucent primary border
                                    primary.copy(alpha = 0.2f)
                                },
                                bubbleShape,
                            )
                            .padding(horizontal = if (onSenderClick != null) 12.dp else 14.dp, vertical = if (onSenderClick != null) 8.dp else 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A non-blank imageUri selects the image layout. The caption appears only
                        // when the content is not blank, and a failure link appears when
                        // imageStatus equals "failed".
                        if (message.imageUri.isNotBlank()) {
                            Column {
                                AsyncImage(
                                    model = message.imageUri,
                                    contentDescription = "图片消息",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 220.dp)
                                        .clip(RoundedCornerShape(10.dp)),
                                )
                                if (message.content.isNotBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = message.content,
                                        color = textPrimary,
                                        fontSize = if (onSenderClick != null) 15.sp else 16.sp,
                                        fontWeight = FontWeight.Normal,
                                    )
                                }
                                // The comparison is an exact string match against "failed".
                                if (message.imageStatus == "failed") {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = "图片识别失败，点击重试",
                                        color = errorRed,
                                        fontSize = 12.sp,
                                        modifier = Modifier.clickable {
                                            // When retryMayInterrupt is true, a tap opens the
                                            // confirmation dialog. Otherwise onRetry runs at once,
                                            // and does nothing if it is null.
                                            if (retryMayInterrupt) showRetryConfirm.value = true else onRetry?.invoke()
                                        },
                                    )
                                }
                            }
                        } else {
                            // The check uses isEmpty, not isBlank, so whitespace-only content is
                            // shown as it is. Only a truly empty content becomes "..." for others
                            // and an empty string for mine.
                            Text(
                                text = if (message.content.isEmpty()) {
                                    if (isMe) "" else "..."
                                } else {
                                    message.content
                                },
                                color = textPrimary,
                                fontSize = if (onSenderClick != null) 15.sp else 16.sp,
                                fontWeight = FontWeight.Normal,
                            )
                        }
                    }
                    // The speaking indicator sits under the bubble while isSpeaking is true.
                    if (isSpeaking) {
                        Row(
                            modifier = Modifier.padding(start = 2.dp, top = 3.dp, end = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Default.GraphicEq,
                                contentDescription = "正在朗读",
                                tint = primary,
                                modifier = Modifier.size(14.dp),
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = "朗读中",
                                color = primary,
                                fontSize = 10.sp,
                            )
                        }
                    }
                    // A failed send shows a retry link that follows the same dialog-or-direct
                    // routing as the image retry.
                    if (message.isSendFailed) {
                        Text(
                            text = "未送达，点击重试",
                            color = errorRed,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .clickable {
                                    if (retryMayInterrupt) showRetryConfirm.value = true else onRetry?.invoke()
                                },
                        )
                    }
                }
                // For me, the avatar is on the end side. A blank avatarUri falls back to a grey
                // circle with a person icon.
                if (isMe) {
                    Spacer(Modifier.width(8.dp))
                    if (message.avatarUri.isNotBlank()) {
                        AsyncImage(
                            model = message.avatarUri,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(36.dp).clip(CircleShape),
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF6B7280)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Default.Person,
                                contentDescription = "我的头像",
                                tint = Color.White,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            }
            // Copy and recall are always offered. Regenerate and continue appear only when their
            // callbacks are non-null.
            ThemedDropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                DropdownMenuItem(
                    text = { Text("复制") },
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        cm?.setPrimaryClip(ClipData.newPlainText("msg", message.content))
                        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                        showMenu.value = false
                    },
                )
                DropdownMenuItem(
                    text = { Text("撤回") },
                    onClick = {
                        onRecall()
                        showMenu.value = false
                    },
                )
                if (onRegenerate != null) {
                    DropdownMenuItem(
                        text = { Text("重新生成") },
                        onClick = {
                            onRegenerate()
                            showMenu.value = false
                        },
                    )
                }
                if (onContinue != null) {
                    DropdownMenuItem(
                        text = { Text("继续生成") },
                        onClick = {
                            onContinue()
                            showMenu.value = false
                        },
                    )
                }
                // Read aloud: only for others' plain-text messages, not narration or image messages
                if (onPlay != null && !message.isMe && !message.isNarration && message.imageUri.isBlank()) {
                    // onPlay receives the whole message, not just its text.
                    DropdownMenuItem(
                        text = { Text("朗读") },
                        onClick = {
                            onPlay(message)
                            showMenu.value = false
                        },
                    )
                }
            }
            // The dialog shows while the flag is true. Confirm clears the flag and then calls
            // onRetry; dismiss and cancel only clear the flag.
            if (showRetryConfirm.value) {
                AlertDialog(
                    onDismissRequest = { showRetryConfirm.value = false },
                    title = { Text("重试会中断当前回复") },
                    text = { Text("当前会话有消息正在生成，重试会结束本轮回复，继续吗？") },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                showRetryConfirm.value = false
                                onRetry?.invoke()
                            },
                        ) {
                            Text("继续")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showRetryConfirm.value = false }) {
                            Text("取消")
                        }
                    },
                )
            }
        }
    }
}

// Read and write access to the message bubble's remembered menu and dialog flags.

private fun readShowNarrationMenu(showNarrationMenu: MutableState<Boolean>): Boolean = showNarrationMenu.value

/**
 * Replaces the flag's value; composables reading it recompose.
 */
private fun writeShowNarrationMenu(showNarrationMenu: MutableState<Boolean>, value: Boolean) {
    showNarrationMenu.value = value
}

/**
 * Returns the current value of the long-press menu flag.
 */
private fun readShowMenu(showMenu: MutableState<Boolean>): Boolean = showMenu.value

/**
 * Replaces the menu flag; false closes the dropdown.
 */
private fun writeShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

/**
 * Returns whether the retry confirmation dialog is requested.
 */
private fun readShowRetryConfirm(showRetryConfirm: MutableState<Boolean>): Boolean = showRetryConfirm.value

/**
 * Setting the flag to true is what makes the bubble compose its AlertDialog.
 */
private fun writeShowRetryConfirm(showRetryConfirm: MutableState<Boolean>, value: Boolean) {
    showRetryConfirm.value = value
}

// Click handlers that the bubble passes on to its callers.

private fun senderClickFromNameRow(onSenderClick: (String) -> Unit, message: ChatUiMessage) {
    // Passes the sender name, not the message, to the handler.
    onSenderClick(message.senderName)
}

/**
 * Behaves the same as senderClickFromNameRow.
 */
private fun senderClickFromMenuRow(onSenderClick: (String) -> Unit, message: ChatUiMessage) {
    onSenderClick(message.senderName)
}

// When a retry could interrupt work in progress, ask for confirmation first.
private fun retryFromMenuRow(
    retryMayInterrupt: Boolean,
    onRetry: (() -> Unit)?,
    showRetryConfirm: MutableState<Boolean>,
) {
    // The same decision as the inline handlers on the image and send-failed retry links.
    if (retryMayInterrupt) {
        writeShowRetryConfirm(showRetryConfirm, true)
    } else {
        onRetry?.invoke()
    }
}

/**
 * The same logic as retryFromMenuRow: when retryMayInterrupt is true, it sets the confirmation
 * flag instead of calling onRetry.
 */
private fun retryFromRetryDialogRow(
    retryMayInterrupt: Boolean,
    onRetry: (() -> Unit)?,
    showRetryConfirm: MutableState<Boolean>,
) {
    if (retryMayInterrupt) {
        writeShowRetryConfirm(showRetryConfirm, true)
    } else {
        onRetry?.invoke()
    }
}
