/*
 * Serializable record linking one segment of a message in a session to its reveal order.
 */
package com.obbevia.privatechat.shared.data

import kotlinx.serialization.Serializable

@Serializable
data class BackupChatDisplayEvent(
    val messageId: Long,
    val segmentIndex: Int,
    val sessionId: String,
    val revealOrder: Long
)
