/*
 * Orders chat messages by id in ascending order; messages with equal ids compare as equal.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

import kotlin.comparisons.compareValues

private class ChatMessageIdComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
