/*
 * Feeds pinch and drag gestures into caller-owned scale and pan states for the image cropper.
 */
package com.obbevia.privatechat.ui.common

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectImageCropperGestures(
    scale: MutableFloatState,
    panX: MutableFloatState,
    panY: MutableFloatState
) {
    // Zoom multiplies the current scale and is then clamped, so 4 × 1.5 = 6 becomes 5; pan
    // accumulates without bounds and ignores scale.
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(0.5f, 5f)
        panX.floatValue += pan.x
        panY.floatValue += pan.y
    }
}
