package com.obbevia.privatechat.newspaper

/** 报纸页面的界面状态。 */
data class NewspaperState(
    val loading: Boolean = true,
    val running: Boolean = false,
    val stage: String = "",
    val error: String = "",
    val editions: List<NewspaperEdition> = emptyList(),
    val ready: Boolean = false,
    val pendingDate: String? = null,   // 正在生成的日期
    val startedAt: Long = 0L,          // 本轮生成开始时刻
    val retryDate: String? = null,     // 可重试的日期
    val retryExpanded: Boolean = false,// 重试时的 expanded 参数
    val retryTopic: String = "GENERAL",// 重试的主题
)
