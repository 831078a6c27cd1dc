package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Moment

import kotlin.comparisons.compareValues

/**
     * Orders moments by the base comparator, then by id.
     */
class MomentCreatedAtThenIdComparator<T : Moment>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = base.compare(a, b)
        // The id only breaks ties, so moments with equal primary keys keep a fixed order.
        return if (primary != 0) primary else compareValues(a.id, b.id)
    }
}
