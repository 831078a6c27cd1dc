/*
 * Orders values by the wrapped comparator and breaks its ties by MomentComment id.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MomentComment
import kotlin.comparisons.compareValues

internal class MomentCommentIdThenComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // Ties cast both values, so T must be MomentComment.
        return if (previousCompare != 0) previousCompare else compareValues((a as MomentComment).id, (b as MomentComment).id)
    }
}
