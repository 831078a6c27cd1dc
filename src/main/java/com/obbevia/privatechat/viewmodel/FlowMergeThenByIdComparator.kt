/*
 * Runs the wrapped comparator and, if it ties with 0, breaks the tie by ascending message id, so
 * ids 5 and 8 sort 5 first.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

class FlowMergeThenByIdComparator(private val comparator: Comparator<ChatMessage>) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        comparator.compare(a, b).let { if (it != 0) it else compareValues(a.id, b.id) }
}
