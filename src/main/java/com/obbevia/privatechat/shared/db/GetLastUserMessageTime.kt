/*
 * Holds one nullable Long column named MAX, so callers must handle a null value before using it.
 */
package com.obbevia.privatechat.shared.db

data class GetLastUserMessageTime(
    val MAX: Long?,
)
