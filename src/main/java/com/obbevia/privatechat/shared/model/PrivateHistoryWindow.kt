/*
 * Holds a list of chat messages together with a read count and a capped flag.
 */
package com.obbevia.privatechat.shared.model

data class PrivateHistoryWindow(
    val messages: List<ChatMessage>,
    val readCount: Int,
    val capped: Boolean
)
