package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Moment

import kotlin.comparisons.compareValues

/**
     * Orders moments by creation time, oldest first.
     */
class MomentCreatedAtComparator<T : Moment>(
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Equal times return 0; a null time would sort before any value.
        return compareValues(a.createdAt, b.createdAt)
    }
}
