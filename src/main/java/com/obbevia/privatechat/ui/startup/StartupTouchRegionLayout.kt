/*
 * Centers the touch circle at half the width and 41% of the height. For example, 1000×2000 gives a
 * radius of min(350, 400)×0.8 = 280.
 */
@file:JvmName("StartupTouchRegionLayoutKt")

package com.obbevia.privatechat.ui.startup

import kotlin.math.min

fun startupTouchRegion(width: Float, height: Float): StartupTouchRegion =
    StartupTouchRegion(
        centerX = width * 0.5f,
        centerY = height * 0.41f,
        radius = min(width * 0.35f, height * 0.2f) * 0.8f,
    )
