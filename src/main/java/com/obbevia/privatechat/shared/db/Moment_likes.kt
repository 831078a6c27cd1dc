/*
 * Holds one like on a moment: which moment, which operator, and when.
 */
package com.obbevia.privatechat.shared.db

data class Moment_likes(
    val id: Long,
    val momentId: Long,
    val operatorId: String,
    val operatorName: String,
    val createdAt: Long
)
