package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Moment

import kotlin.comparisons.compareValues

/**
     * Orders moments by creation time, newest first.
     */
class MomentCreatedAtDescendingComparator<T : Moment>(
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapped arguments reverse the order; a null time would sort last.
        return compareValues(b.createdAt, a.createdAt)
    }
}
