/*
 * Uses the wrapped comparator first and orders by ascending id only when it returns 0, so tied
 * messages with ids 12 and 4 put 4 first.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

class LoadOlderThenByIdComparator(private val comparator: Comparator<ChatMessage>) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        comparator.compare(a, b).let { if (it != 0) it else compareValues(a.id, b.id) }
}
