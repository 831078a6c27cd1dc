package com.obbevia.privatechat.util

/**
 * Returns an empty draft when the bar submitted exactly the current text,
 * otherwise keeps the newer draft. Equality is exact.
 */
fun preserveEditedDraft(current: String, submitted: String): String =
    if (current == submitted) {
        ""
    } else {
        // Text typed after the submit survives, so newer edits are not wiped. Example: submitted
        // "hi" with current "hi there" returns "hi there". A difference in whitespace or case
        // alone also keeps the draft, since comparison is exact.
        current
    }

/** The list slot below the last chat bubble. */
fun chatBottomItemIndex(bubbleCount: Int): Int = bubbleCount.coerceAtLeast(0) + 1

/**
 * The time a bubble presents in the transcript. The reveal order replaces the
 * message time only when it is large enough to be an epoch-millisecond time.
 */
fun bubbleDisplayTime(
    messageTime: Long,
    revealOrder: Long?,
): Long = revealOrder?.takeIf { it >= 1_000_000_000_000L } ?: messageTime

/**
 * Orders bubbles by display time, then by raw timestamp, message ID and
 * segment index.
 */
fun <T> orderChatBubbles(
    bubbles: List<T>,
    timestamp: (T) -> Long,
    messageId: (T) -> Long,
    segmentIndex: (T) -> Int,
    revealOrder: (T) -> Long?,
): List<T> =
    bubbles.sortedWith(
        compareBy<T> { bubble ->
            bubbleDisplayTime(
                timestamp(bubble),
                revealOrder(bubble),
            )
        }
            .thenBy { bubble -> timestamp(bubble) }
            .thenBy { bubble -> messageId(bubble) }
            .thenBy { bubble -> segmentIndex(bubble) },
    )
