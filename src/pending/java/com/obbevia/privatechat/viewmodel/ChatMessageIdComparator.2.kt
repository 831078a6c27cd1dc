package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

class ChatMessageIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // These casts throw ClassCastException if T values are not ChatMessage instances.
        val lhs = a as ChatMessage
        val rhs = b as ChatMessage
        return compareValues(lhs.id, rhs.id)
    }
}
