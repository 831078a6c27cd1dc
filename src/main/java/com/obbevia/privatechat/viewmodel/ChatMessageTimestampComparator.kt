/*
 * Orders chat messages by ascending timestamp and ignores all other fields, so messages with equal
 * timestamps compare as 0.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

import kotlin.comparisons.compareValues

class ChatMessageTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
