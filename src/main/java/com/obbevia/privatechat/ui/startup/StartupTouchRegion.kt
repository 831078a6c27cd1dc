/*
 * Circle hit test: a point is inside when its squared distance from the center is at most radius
 * squared, so the edge counts.
 */
package com.obbevia.privatechat.ui.startup

data class StartupTouchRegion(
    val centerX: Float,
    val centerY: Float,
    val radius: Float,
) {
    fun contains(x: Float, y: Float): Boolean {
        val dx = x - centerX
        val dy = y - centerY
        return dx * dx + dy * dy <= radius * radius
    }
}
