/*
 * Holds a sender name together with a count for that sender.
 */
package com.obbevia.privatechat.shared.data

data class SenderCount(
    val senderName: String,
    val cnt: Long
)
