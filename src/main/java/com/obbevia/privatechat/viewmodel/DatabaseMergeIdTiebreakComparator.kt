/*
 * Defers to the wrapped comparator and, only when it returns 0, orders by ascending id, so tied
 * messages with ids 7 and 3 put 3 first.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

class DatabaseMergeIdTiebreakComparator(private val comparator: Comparator<ChatMessage>) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        comparator.compare(a, b).let { if (it != 0) it else compareValues(a.id, b.id) }
}
