/*
 * Wraps one nullable Long named MAX, so callers must check for null before treating it as an id.
 */
package com.obbevia.privatechat.shared.db

data class GetMaxCommentId(
    val MAX: Long?,
)
