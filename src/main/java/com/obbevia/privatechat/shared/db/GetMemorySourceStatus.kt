/*
 * Data class row holding a status string alongside a Long processedL1 value.
 */
package com.obbevia.privatechat.shared.db

data class GetMemorySourceStatus(
    val status: String,
    val processedL1: Long,
)
