/*
 * Data class row pairing a message id with a segment index and a reveal order, all Long.
 */
package com.obbevia.privatechat.shared.db

data class GetDisplayEvents(
    val messageId: Long,
    val segmentIndex: Long,
    val revealOrder: Long,
)
