/*
 * Orders chat messages by ascending timestamp; equal timestamps return 0, leaving their relative
 * order to the caller.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

class DatabaseMergeAscendingTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
