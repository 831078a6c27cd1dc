/*
 * Bundles five colors into one immutable value with generated equality and copy.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.ui.graphics.Color

internal data class PreviewColors(
    val background: Color,
    val surface: Color,
    val accent: Color,
    val input: Color,
    val foreground: Color
)
