/*
 * The same one-column shape, a nullable Long MAX, which must be null-checked before use.
 */
package com.obbevia.privatechat.shared.db

data class GetMaxId(
    val MAX: Long?,
)
