package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

/**
 * Adds an id tiebreak after any comparator, so only messages with equal ids stay tied.
 */
class ChatMessageTimestampThenIdComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Falls back to message id when the preceding comparator sees a tie
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        val lhs = a as ChatMessage
        val rhs = b as ChatMessage
        return compareValues(lhs.id, rhs.id)
    }
}
