package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

class ChatMessageTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val lhs = a as ChatMessage
        val rhs = b as ChatMessage
        // Equal timestamps return zero; ChatMessageTimestampThenIdComparator breaks such ties.
        return compareValues(lhs.timestamp, rhs.timestamp)
    }
}
