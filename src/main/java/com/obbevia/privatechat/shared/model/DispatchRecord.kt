package com.obbevia.privatechat.shared.model

/**
 * 派遣任务；operatorIds 为逗号分隔的干员 id，logChain 为累积的任务日志（开场与各段进展），
 * progress 为已写出的进展段数，result 为结局或取消说明。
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
    val items: String = "",
    val progress: Int = 0,
    val result: String = ""
)
