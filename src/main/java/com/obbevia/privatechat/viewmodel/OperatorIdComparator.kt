/*
 * Orders elements by Operator id; every element must be an Operator, or the cast throws.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

class OperatorIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val lhs = a as Operator
        val rhs = b as Operator
        return compareValues(lhs.id, rhs.id)
    }
}
