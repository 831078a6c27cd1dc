/*
 * Compares chat messages oldest first by timestamp; messages with equal timestamps compare as 0.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

class DatabaseMergeTimestampComparator :
    Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
