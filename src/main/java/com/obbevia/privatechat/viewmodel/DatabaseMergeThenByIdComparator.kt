/*
 * Applies the wrapped comparator first, falling back to ascending id only on a 0 result, e.g.
 * equal timestamps with ids 9 and 2 give 2 first.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

class DatabaseMergeThenByIdComparator(private val comparator: Comparator<ChatMessage>) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        comparator.compare(a, b).let { if (it != 0) it else compareValues(a.id, b.id) }
}
