/*
 * Immutable data class row holding a delivery status string and a Long updatedAt value.
 */
package com.obbevia.privatechat.shared.db

data class GetDelivery(
    val status: String,
    val updatedAt: Long,
)
