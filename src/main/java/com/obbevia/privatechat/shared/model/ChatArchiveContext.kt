/*
 * Serializable bundle of optional turn state, a prior summary and source messages held as JSON
 * text.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * The defaults make every field optional when decoding.
 */
@Serializable
data class ChatArchiveContext(
    val turnState: PrivateTurnState? = null,
    val previousSummary: String = "",
    val sourceMessagesJson: String = ""
)
