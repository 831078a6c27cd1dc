/*
 * Data class row pairing a Long id with its indexState held as a plain String.
 */
package com.obbevia.privatechat.shared.db

data class GetMemoryIndexStates(
    val id: Long,
    val indexState: String,
)
