package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Oldest first; equal timestamps tie, so wrap with the then-id comparator.
 */
private class ChatMessageTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
