package com.obbevia.privatechat.shared.model

/**
 * 干员之间的关系；每对 (operatorId, relatedOperatorId) 只有一行。
 */
data class Relationship(
    val id: Long = 0L,
    val operatorId: String,
    val relatedOperatorId: String,
    val relatedOperatorName: String,
    val type: String,
    val intimacy: Int = 0,
    val isPreset: Boolean = false,
    val note: String = ""
)
