/*
 * Handles one pointer gesture: it claims the first down, follows that finger until it lifts, and
 * sets started only for an unshared single-finger tap inside the region from startupTouchRegion;
 * pressed tracks whether the tap is still valid.
 */
package com.obbevia.privatechat.ui.startup

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Starts only when a single finger lands and lifts inside the touch region without being taken by another handler.
internal suspend fun AwaitPointerEventScope.startupTouchGesture(
    started: MutableState<Boolean>,
    pressed: MutableState<Boolean>,
) {
    // Consumed downs are still returned here, so the next line can exit instead of waiting.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (down.isConsumed) return
    down.consume()
    val crystalRegion = startupTouchRegion(size.width.toFloat(), size.height.toFloat())
    // Once started is true, later touches never arm a tap or set pressed.
    var startableTouch = !started.value &&
        crystalRegion.contains(down.position.x, down.position.y)
    pressed.value = startableTouch
    var tapCandidate = startableTouch

    try {
        while (true) {
            val event = awaitPointerEvent()
            val tracked = event.changes.firstOrNull { it.id == down.id }
            val touchAlreadyTaken = tracked == null || event.changes.any { it.isConsumed }
            if (touchAlreadyTaken) {
                // The tracked finger is gone or another handler consumed the event: disarm the tap.
                tapCandidate = false
            } else {
                val additionalFingerPressed = event.changes.any { it.id != down.id && it.pressed }
                if (additionalFingerPressed) tapCandidate = false
            }
            // A vanished finger counts as inside because the tap is already disarmed above.
            val stillInside = tracked == null || crystalRegion.contains(tracked.position.x, tracked.position.y)
            if (!stillInside) tapCandidate = false
            pressed.value = tapCandidate
            event.changes.forEach { it.consume() }

            if (tracked == null || !tracked.pressed) {
                if (tapCandidate) started.value = true
                return
            }
        }
    } finally {
        // Runs on return and on cancellation, so pressed never stays set.
        pressed.value = false
    }
}
