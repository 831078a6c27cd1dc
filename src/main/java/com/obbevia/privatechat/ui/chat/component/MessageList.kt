/*
 * Renders a chat's message list and controls which AI reply segments it shows and where it
 * scrolls. The composable merges incoming and local reveal events, runs a loop that reveals
 * pending AI segments one at a time with pauses, then filters and orders the messages before
 * drawing them. A set of effects shares flags for following the latest message, first placement,
 * loading older pages and restoring the scroll anchor; each is keyed on the session, so switching
 * sessions resets all of it. A separate composable draws a gift card with its recipients, image,
 * name and retry link.
 */
package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.obbevia.privatechat.shared.data.ChatDisplayEvent
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.theme.ElevatedSurface
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.util.orderChatBubbles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlin.random.Random
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.ui.chat.formatChatTime
import com.obbevia.privatechat.ui.theme.AccentOrange as accentOrange
import com.obbevia.privatechat.ui.theme.ErrorRed as errorRed
import com.obbevia.privatechat.ui.theme.TextPrimary as textPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary as textSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary as textTertiary

@Composable
public fun MessageList(
  displaySessionKey: String,
  messages: List<ChatUiMessage>,
  listState: LazyListState,
  onRecall: (Long, Int) -> Unit,
  onRegenerate: ((Long) -> Unit)? = null,
  onContinue: ((Long) -> Unit)? = null,
  onRetry: ((Long) -> Unit)? = null,
  onSenderClick: ((String) -> Unit)? = null,
  progressiveDisplay: Boolean = false,
  displayEvents: List<ChatDisplayEvent> = emptyList(),
  displayEventsLoaded: Boolean = false,
  legacyMessageCutoff: Long = Long.MAX_VALUE,
  onReveal: (suspend (ChatUiMessage, Long) -> Long)? = null,
  onSegmentRevealed: ((ChatUiMessage) -> Unit)? = null,
  onLoadOlder: (() -> Unit)? = null,
  isLoadingOlder: Boolean = false,
  hasMore: Boolean = false,
  scrollToLatestRequest: Long = 0,
  browsingHistory: Boolean = false,
  onReturnToLatest: (() -> Unit)? = null,
  scrollToMessageId: Long? = null,
  onScrollTargetConsumed: () -> Unit = {},
  onDisplayState: ((Int, Int) -> Unit)? = null,
  onPlay: ((ChatUiMessage) -> Unit)? = null,
  speakingMessageKey: String = "",
  modifier: Modifier = Modifier,
): Unit {
  // All local state is keyed on displaySessionKey, so switching sessions discards pending reveals,
  // failed replies and scroll bookkeeping.
  var localEvents by remember(displaySessionKey) { mutableStateOf(emptyList<ChatDisplayEvent>()) }
  var revealFailedReplyIds by remember(displaySessionKey) { mutableStateOf(emptySet<Long>()) }
  var lastRevealedMessage by remember(displaySessionKey) { mutableStateOf<ChatUiMessage?>(null) }
  LaunchedEffect(displayEvents) {
    // Incoming events go first, so distinctBy keeps the incoming event for each
    // messageId:segmentIndex pair; for example, an incoming (7,0) replaces a local (7,0), and a
    // local (7,1) that is not in the input is kept.
    localEvents = (displayEvents + localEvents).distinctBy { "${it.messageId}:${it.segmentIndex}" }
  }
  // Lookup by (messageId, segmentIndex); an entry here means the segment has been revealed and
  // gives its revealOrder for sorting.
  val revealIndex by remember(displaySessionKey) {
    derivedStateOf { localEvents.associateBy { it.messageId to it.segmentIndex } }
  }
  // Replies whose reveal order is a wall-clock timestamp in milliseconds
  val progressiveReplyIds by remember(displaySessionKey) {
    derivedStateOf {
      localEvents.filter { it.revealOrder >= 1_000_000_000_000L }.mapTo(HashSet()) { it.messageId }
    }
  }
  // Reveal loop: it runs only when progressive display is on, a reveal callback exists and events
  // are loaded; it restarts whenever the messages or incoming events change, and it ends once no
  // candidate remains.
  LaunchedEffect(displaySessionKey, displayEventsLoaded, messages, displayEvents) {
    if (!progressiveDisplay || onReveal == null || !displayEventsLoaded) return@LaunchedEffect
    while (true) {
      // Each pass takes the earliest message in list order that still needs progressive display
      // and is not yet revealed.
      val message = messages.firstOrNull { candidate ->
        needsProgressiveDisplay(legacyMessageCutoff, progressiveReplyIds, candidate) &&
          !isRevealed(revealFailedReplyIds, revealIndex, candidate)
      } ?: return@LaunchedEffect
      // takeIf drops index 0 (no predecessor) and -1, so priorAiSegmentIsVisible is false for the
      // first message.
      val index = messages.indexOf(message).takeIf { it > 0 }
      val priorAiSegmentIsVisible = index != null && messages[index - 1].let { previous ->
        previous.isAiSegment && previous.originalMessageId == message.originalMessageId &&
          isRevealed(revealFailedReplyIds, revealIndex, previous)
      }
      // Pause between consecutive segments of the same reply
      if (priorAiSegmentIsVisible) {
        // Random.nextLong's upper bound is exclusive, so the pause is 1000 to 1500 ms inclusive.
        delay(Random.nextLong(1000L, 1501L))
      }
      // State can change during the delay, so the same check is repeated before anything is
      // revealed.
      if (isRevealed(revealFailedReplyIds, revealIndex, message)) continue
      val revealedAt = System.currentTimeMillis()
      // A provisional event using the local time as its order makes the segment visible at once;
      // it is replaced below by the order the callback returns.
      localEvents = localEvents + ChatDisplayEvent(message.originalMessageId, message.segmentIndex, revealedAt)
      lastRevealedMessage = message
      try {
        // NonCancellable lets the reveal callback finish even if the effect restarts; the event
        // swap after it then still applies.
        val order = withContext(NonCancellable) { MessageRevealOrder(onReveal, message, revealedAt).invoke() }
        localEvents = localEvents.filterNot {
          it.messageId == message.originalMessageId && it.segmentIndex == message.segmentIndex
        } + ChatDisplayEvent(message.originalMessageId, message.segmentIndex, order)
      } catch (e: TimeoutCancellationException) {
        revealFailedReplyIds = revealFailedReplyIds + message.originalMessageId
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        revealFailedReplyIds = revealFailedReplyIds + message.originalMessageId
      }
    }
  }
  // User and system messages always pass the filter. An AI segment passes if it is older than the
  // cutoff and not in a progressive reply, or its reply failed, or it has a reveal event.
  // Unrevealed segments pass null as their reveal order to orderChatBubbles.
  val displayMessages = remember(revealIndex, progressiveDisplay, messages, displayEventsLoaded, legacyMessageCutoff, progressiveReplyIds, revealFailedReplyIds) {
    val visibleMessages = if (progressiveDisplay && displayEventsLoaded) {
      messages.filter { message ->
        !message.isAiSegment ||
          (message.timestamp < legacyMessageCutoff && !progressiveReplyIds.contains(message.originalMessageId)) ||
          revealFailedReplyIds.contains(message.originalMessageId) ||
          revealIndex.containsKey(message.originalMessageId to message.segmentIndex)
      }
    } else messages
    orderChatBubbles(
      visibleMessages,
      { it.timestamp },
      { it.originalMessageId },
      { it.segmentIndex },
      { revealIndex[it.originalMessageId to it.segmentIndex]?.revealOrder },
    )
  }
  // The key changes once per newly revealed segment. A newer reveal cancels a notification still
  // waiting out the 16 ms delay.
  LaunchedEffect(lastRevealedMessage?.let { eventKey(it) }) {
    val message = lastRevealedMessage ?: return@LaunchedEffect
    delay(16L)
    onSegmentRevealed?.invoke(message)
  }
  // The last bubble that is neither the user's nor a system message; its reply id is passed to the
  // item renderer.
  val latestRoleReplyId = displayMessages.lastOrNull { !it.isMe && !it.isSystem }?.originalMessageId
  LaunchedEffect(messages.size, displayMessages.size) {
    onDisplayState?.invoke(messages.size, displayMessages.size)
  }
  var lastBottomMessageId by remember(displaySessionKey) { mutableStateOf<Long?>(null) }
  var lastDisplayMessageCount by remember(displaySessionKey) { mutableStateOf(0) }
  var initialPositioned by remember(displaySessionKey) { mutableStateOf(false) }
  var prependAnchorKey by remember(displaySessionKey) { mutableStateOf<String?>(null) }
  var prependAnchorOffset by remember(displaySessionKey) { mutableStateOf(0) }
  var awaitingPrepend by remember(displaySessionKey) { mutableStateOf(false) }
  var prependLoadingStarted by remember(displaySessionKey) { mutableStateOf(false) }
  var initialContentSettled by remember(displaySessionKey) { mutableStateOf(false) }
  // Kept as State objects rather than only delegates so returnToLatest can update them from the
  // button's click handler.
  val followLatestState = remember(displaySessionKey) { mutableStateOf(true) }
  var followLatest by followLatestState
  val hasNewMessagesState = remember(displaySessionKey) { mutableStateOf(false) }
  var hasNewMessages by hasNewMessagesState
  val scrollScope = rememberCoroutineScope()
  LaunchedEffect(displaySessionKey, listState) {
    listState.interactionSource.interactions.collect { interaction ->
      if (interaction is DragInteraction.Start) {
        followLatest = false
      }
    }
  }
  LaunchedEffect(displaySessionKey, listState) {
    // When the list is idle and cannot scroll further, follow mode resumes and the new-message
    // flag clears. This waits for initialContentSettled so the first layout pass does not count.
    snapshotFlow { !listState.isScrollInProgress && !listState.canScrollForward }.collect { atBottom ->
      if (atBottom && initialContentSettled) {
        followLatest = true
        hasNewMessages = false
      }
    }
  }
  // scrollToLatestRequest acts as a counter: 0 is ignored, and each new positive value forces one
  // jump to the bottom.
  LaunchedEffect(displaySessionKey, scrollToLatestRequest) {
    if (scrollToLatestRequest > 0L) {
      followLatest = true
      hasNewMessages = false
      if (displayMessages.isNotEmpty()) {
        scrollToBottom(displayMessages, listState)
      }
    }
  }
  // The target is consumed only when found. If it is not yet in displayMessages, the effect runs
  // again when the size changes.
  LaunchedEffect(displaySessionKey, scrollToMessageId, displayMessages.size, initialContentSettled) {
    if (!initialContentSettled) return@LaunchedEffect
    val target = scrollToMessageId ?: return@LaunchedEffect
    val index = displayMessages.indexOfFirst { it.originalMessageId == target }
    if (index >= 0) {
      followLatest = false
      // The list has one leading item before the messages
      listState.scrollToItem(index + 1)
      onScrollTargetConsumed()
    }
  }
  // First placement happens once per session. For example, a progressive list with unloaded events
  // waits, and an empty list waits for its first message.
  LaunchedEffect(displaySessionKey, displayEventsLoaded, displayMessages.lastOrNull()?.id, displayMessages.size) {
    if (initialPositioned || (progressiveDisplay && !displayEventsLoaded) || displayMessages.isEmpty()) return@LaunchedEffect
    // The list stays transparent until this finishes; only a progressive list waits for its events.
    initialContentSettled = false
    scrollToBottom(displayMessages, listState)
    // Wait one frame so the list is laid out at the bottom before it is shown
    withFrameNanos { }
    initialPositioned = true
    initialContentSettled = true
  }
  // Tracks the bottom message. A new last id with follow off sets hasNewMessages. Shrinking lists
  // and the first observation never set it.
  LaunchedEffect(displayMessages.lastOrNull()?.id, displayMessages.size) {
    val lastId = displayMessages.lastOrNull()?.id ?: return@LaunchedEffect
    val isInitial = lastBottomMessageId == null
    val isRemoval = displayMessages.size < lastDisplayMessageCount
    // Example: the last id goes from 10 to 11, the size goes from 30 to 31 and follow is off, so
    // the flag is set and no scroll happens.
    if (!isInitial && !isRemoval && lastBottomMessageId != lastId && !followLatest) {
      hasNewMessages = true
    }
    if (initialContentSettled && !isRemoval && !isInitial && !isLoadingOlder && followLatest) {
      try {
        scrollToBottom(displayMessages, listState)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A failed auto-scroll is ignored
      }
    }
    lastBottomMessageId = lastId
    lastDisplayMessageCount = displayMessages.size
  }
  // rememberUpdatedState lets the long-lived keyboard collector below scroll with the current
  // displayMessages rather than the list captured when it started.
  val currentBottomScroll by rememberUpdatedState<suspend () -> Unit>({
    scrollToBottom(displayMessages, listState)
  })
  val density = LocalDensity.current
  val imeInsets = WindowInsets.ime
  LaunchedEffect(displaySessionKey, density) {
    // collectLatest drops a scroll still in progress when the keyboard height changes again. It
    // scrolls only while the keyboard is open and the list is following.
    snapshotFlow { imeInsets.getBottom(density) }.collectLatest { imeBottom ->
      if (imeBottom > 0 && initialContentSettled && followLatest) {
        currentBottomScroll()
      }
    }
  }
  // Paging triggers when item 0 (the leading item) or item 1 (the first message) is the first
  // visible item.
  LaunchedEffect(listState.firstVisibleItemIndex, displayMessages.size, isLoadingOlder, hasMore) {
    if (initialContentSettled && !awaitingPrepend && onLoadOlder != null && hasMore && !isLoadingOlder &&
      displayMessages.isNotEmpty() && listState.firstVisibleItemIndex <= 1
    ) {
      // Remember the top visible message so the position can be restored after older messages arrive
      prependAnchorKey = displayMessages.getOrNull((listState.firstVisibleItemIndex - 1).coerceAtLeast(0))?.let { eventKey(it) }
      prependAnchorOffset = listState.firstVisibleItemScrollOffset
      awaitingPrepend = true
      prependLoadingStarted = false
      onLoadOlder()
    }
  }
  // Two-phase handshake: it first sees loading start (isLoadingOlder true), then restores once
  // loading ends. This keeps a restore from firing before the load has begun.
  LaunchedEffect(isLoadingOlder, displayMessages.size, prependAnchorKey, awaitingPrepend, prependLoadingStarted) {
    if (awaitingPrepend && isLoadingOlder) {
      prependLoadingStarted = true
    }
    if (!isLoadingOlder && awaitingPrepend && prependLoadingStarted) {
      val key = prependAnchorKey ?: return@LaunchedEffect
      val index = displayMessages.indexOfFirst { eventKey(it) == key }
      if (index >= 0) {
        try {
          // Example: the anchor was message 0 and 20 older messages arrive, so the anchor is now
          // at index 20 and the list scrolls to item 21 at the saved pixel offset.
          listState.scrollToItem(index + 1, prependAnchorOffset)
        } catch (e: Exception) {
          // The anchor is dropped below either way
        }
      }
      // The anchor is cleared even if it vanished or the scroll failed, so a later page load can
      // arm it again.
      prependAnchorKey = null
      awaitingPrepend = false
      prependLoadingStarted = false
    }
  }
  Box(modifier = modifier.fillMaxWidth()) {
    LazyColumn(
      modifier = Modifier
        .fillMaxSize()
        .alpha(if (displayMessages.isNotEmpty() && !initialContentSettled) 0f else 1f),
      state = listState,
    ) {
      messageItems(displayMessages, isLoadingOlder, onRecall, onRegenerate, onContinue, latestRoleReplyId, onRetry, onSenderClick, onPlay, speakingMessageKey)
    }
    // Shown while browsing history, or when follow is off and there is content below. The label
    // has three variants: history mode, unseen new messages, and a plain return.
    if (initialContentSettled && (browsingHistory || (!followLatest && listState.canScrollForward))) {
      TextButton(
        onClick = {
          returnToLatest(browsingHistory, onReturnToLatest, scrollScope, followLatestState, hasNewMessagesState, displayMessages, listState)
        },
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .padding(12.dp)
          .background(ElevatedSurface, RoundedCornerShape(24.dp))
          .border(1.dp, Primary.copy(alpha = 0.4f), RoundedCornerShape(24.dp)),
      ) {
        Text(
          text = if (browsingHistory) "\u56de\u5230\u6700\u65b0\u6d88\u606f"
          else if (hasNewMessages) "\u2193 \u65b0\u6d88\u606f \u00b7 \u56de\u5230\u5e95\u90e8"
          else "\u2193 \u56de\u5230\u5e95\u90e8",
          color = Primary,
        )
      }
    }
  }
}

// Gift message card: lays out the gift's recipients, optional image, name,
// and an optional retry prompt.
@Composable
internal fun GiftMessageCard(
    message: ChatUiMessage,
    showTime: Boolean,
    alpha: Float,
    onRetry: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(alpha)
            .padding(horizontal = 32.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The time header appears only when the caller asks for it.
        if (showTime) {
            Text(
                text = formatChatTime(message.timestamp),
                modifier = Modifier.padding(bottom = 6.dp),
                color = textTertiary,
                fontSize = 11.sp,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(accentOrange.copy(alpha = 0.14f))
                .border(1.dp, accentOrange.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image and its spacer are skipped when the URI is blank.
            if (message.imageUri.isNotBlank()) {
                AsyncImage(
                    model = message.imageUri,
                    contentDescription = message.giftName,
                    modifier = Modifier.size(116.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(10.dp))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = accentOrange,
                )
                Spacer(Modifier.width(5.dp))
                // Up to four recipients are all listed. With more, the first three are listed with
                // the total count, so seven recipients show three names plus 7. A blank result
                // falls back to a fixed label.
                Text(
                    text = "赠予 ${
                        (if (message.giftRecipients.size <= 4) {
                            message.giftRecipients.joinToString("、")
                        } else {
                            message.giftRecipients.take(3).joinToString("、") +
                                " 等 ${message.giftRecipients.size} 人"
                        }).ifBlank { "角色" }
                    }",
                    fontSize = 13.sp,
                    color = textSecondary,
                )
            }

            Spacer(Modifier.height(4.dp))
            Text(
                text = "「${message.giftName}」",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
            )
            // The retry link exists only when a retry callback is given.
            if (onRetry != null) {
                // remember(onRetry) keeps the click lambda the same across recompositions until
                // onRetry itself changes.
                val retryClick = remember(onRetry) { { onRetry() } }
                Text(
                    text = "角色回复生成失败，点击重试",
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clickable(onClick = retryClick),
                    color = errorRed,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
