/*
 * Holds one query result column, MAX, as a nullable Long.
 */
package com.obbevia.privatechat.shared.db

data class GetNextRevealOrder(
  val MAX: Long?,
)
