/*
 * Orders chat messages from oldest to newest timestamp; equal timestamps compare as 0 and keep no
 * defined order.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage

import java.util.Comparator

class LoadOlderTimestampComparator :
    Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
