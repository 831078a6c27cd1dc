/*
 * Sorts elements by Operator id, casting both arguments, so non-Operator elements throw
 * ClassCastException.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

class OperatorIdSortComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val lhs = a as Operator
        val rhs = b as Operator
        return compareValues(lhs.id, rhs.id)
    }
}
