/*
 * A 3D point whose plus and times operators each return a new point.
 */
package com.obbevia.privatechat.ui.startup

internal data class CrystalPoint(val x: Float, val y: Float, val z: Float) {
    operator fun plus(v: CrystalPoint) = CrystalPoint(x + v.x, y + v.y, z + v.z)
    operator fun times(v: Float) = CrystalPoint(x * v, y * v, z * v)
}
