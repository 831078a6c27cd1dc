/*
 * Supplies a face ordering by the mean z of each face's three corners after rotation by yaw, so
 * sorting runs from smallest to largest depth.
 */
package com.obbevia.privatechat.ui.startup

import kotlin.comparisons.compareValues

// Orders faces by the mean depth of their rotated vertices.
internal class FaceDepthComparator(
    private val yaw: Float,
    ) : Comparator<CrystalFace> {
    override fun compare(left: CrystalFace, right: CrystalFace): Int {
        // Equal averages return 0, so Kotlin's stable sort keeps tied faces in their input order.
        return compareValues(
            (rotated(yaw, left.a).z +
                rotated(yaw, left.b).z +
                rotated(yaw, left.c).z) / 3,
            (rotated(yaw, right.a).z +
                rotated(yaw, right.b).z +
                rotated(yaw, right.c).z) / 3,
        )
    }
}
