/*
 * Holds one stage's status, timing and detail text; the defaults describe a pending stage that has
 * not started.
 */
package com.obbevia.privatechat.util

data class StageProgress(
    val status: ProblemStageStatus = ProblemStageStatus.PENDING,
    val startedAt: Long = 0L,
    val finishedAt: Long = 0L,
    val elapsedMs: Long = 0L,
    val detail: String = "",
)
