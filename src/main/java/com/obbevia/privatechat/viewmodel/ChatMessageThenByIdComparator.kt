/*
 * Orders chat messages with the wrapped comparator and, only when it reports a tie, by ascending
 * message id, so ties still get a definite order.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

import kotlin.comparisons.compareValues

class ChatMessageThenByIdComparator(
    private val primary: Comparator<ChatMessage>
) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val byTimestamp = primary.compare(a, b)
        if (byTimestamp != 0) return byTimestamp
        return compareValues(a.id, b.id)
    }
}
