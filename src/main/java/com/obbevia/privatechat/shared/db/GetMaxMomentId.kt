/*
 * Wraps one nullable Long MAX; callers need a fallback for when it is null.
 */
package com.obbevia.privatechat.shared.db

data class GetMaxMomentId(
    val MAX: Long?,
)
