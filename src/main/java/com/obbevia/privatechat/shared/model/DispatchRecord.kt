package com.obbevia.privatechat.shared.model

/**
 * 派遣任务；operatorIds 为逗号分隔的干员 id，logChain 为累积的任务日志。
 */
data class DispatchRecord(
    val id: String,
    val taskType: String,
    val durationHours: Int,
    val budget: Int,
    val netProfit: Int = 0,
    val operatorIds: String = "",
    val logChain: String = "",
    val status: String = "active",
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val totalSegments: Int = 0,
    val segmentInterval: Long = 0L,
    val items: String = ""
)
