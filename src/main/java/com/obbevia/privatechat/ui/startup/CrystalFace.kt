/*
 * A triangle face made of three 3D points with one fill color.
 */
package com.obbevia.privatechat.ui.startup

import androidx.compose.ui.graphics.Color

internal data class CrystalFace(
    val a: CrystalPoint,
    val b: CrystalPoint,
    val c: CrystalPoint,
    val color: Color,
)
