package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * 干员日记；同一天可有多个版本。
 */
@Serializable
data class Diary(
    val id: Long = 0L,
    val operatorId: String,
    val operatorName: String,
    val content: String,
    val date: String,
    val version: Int = 1,
    val createdAt: Long = 0L
)
