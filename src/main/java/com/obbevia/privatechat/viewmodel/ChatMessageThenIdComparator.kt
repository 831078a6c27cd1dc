/*
 * Wraps another comparator and breaks its ties by message id, so that messages it treats as equal
 * still fall into ascending id order.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

import kotlin.comparisons.compareValues

private class ChatMessageThenIdComparator(
    private val previousComparator: Comparator<ChatMessage>
) : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        val previousCompare = previousComparator.compare(a, b)
        // For example, if the wrapped comparator returns 0, ids 3 and 7 give a negative result.
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}
