/*
 * Data class row pairing a String operatorId with a Long createdAt value.
 */
package com.obbevia.privatechat.shared.db

data class GetLatestDiaryCreatedAtByOperator(
    val operatorId: String,
    val createdAt: Long,
)
