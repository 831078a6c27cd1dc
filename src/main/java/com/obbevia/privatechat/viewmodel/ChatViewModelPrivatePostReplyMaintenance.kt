/*
 * Runs the upkeep that follows a private-chat reply as a loop that drains a per-session pending
 * flag. Each pass bumps the message counter, tries a short-term summary when enough rounds have
 * built up and the retry policy allows, schedules a later retry after a failed summary, and then
 * extracts memory. The finally block drops the job entry only while it still maps to this
 * coroutine's Job, then reschedules if a new request arrived.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.memory.MaintenancePolicy
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.util.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun ChatViewModel.runPrivatePostReplyMaintenance(session: ChatSession, scope: CoroutineScope) {
    try {
        // The loop repeats while a pending flag can be removed, so a request that lands during a
        // pass triggers another pass.
        while (privateMaintenancePending.remove(session.id)) {
            // A failure is caught per pass, so it ends only that pass; the log records just the
            // exception class name.
            runCatching {
                if (!runPrivateSummaryStep(session)) {
                    // 摘要处于失败状态且尚未到重试时刻时，安排稍后自动重试。
                    val status = settings.getRollingSummaryStatus(session.id)
                    if (status.state == "failed" && settings.summaryAutoRetryEnabled &&
                        status.nextRetryAt > System.currentTimeMillis()
                    ) {
                        schedulePrivateSummaryRetry(session, status.nextRetryAt)
                    }
                }
                // Memory extraction runs whether or not a summary was generated.
                extractPrivateMemoryIfNeeded(session)
            }.onFailure { error ->
                DebugLogger.diagnostic(
                    "PrivateChat/PostReplyMaintenanceFailed",
                    "sessionId=${session.id},error=${error.javaClass.simpleName}"
                )
            }
        }
    } finally {
        privateMaintenanceJobs.remove(session.id, scope.coroutineContext[Job])
        // This check runs after the job entry is removed, so a request that slipped in after the
        // loop's last check still gets a new job.
        if (privateMaintenancePending.contains(session.id)) {
            schedulePrivatePostReplyMaintenance(session)
        }
    }
}

/** 返回是否成功生成了短期摘要。 */
private suspend fun ChatViewModel.runPrivateSummaryStep(session: ChatSession): Boolean {
    // The counter rises on every call and is reset to 0 only after a summary succeeds.
    settings.putSessionMessageCounter(session.id, settings.getSessionMessageCounter(session.id) + 1)
    val statusBefore = settings.getRollingSummaryStatus(session.id)
    val retryReady = MaintenancePolicy.mayAttempt(
        statusBefore.state, statusBefore.nextRetryAt, System.currentTimeMillis()
    )
    val cursor = if (settings.summaryCursorEnabled) settings.getSummaryCursor(session.id) else 0L
    val restartAt = settings.getSessionRestartAt(session.id)
    val newHistory = repository.getMessagesAfterCursor(session.id, cursor, restartAt, 20000L)
        .filter { it.type !in nonDialogueTypes }

    // Both conditions must hold: the round count, adjusted with the raw-tail setting, must reach
    // shortTermThreshold, and the retry policy must allow an attempt now.
    if (MaintenancePolicy.eligibleSummaryRounds(newHistory.chunkedByPrivateRound().size, settings.privateSummaryRawTailRounds) >=
        shortTermThreshold &&
        retryReady
    ) {
        val generated = generateShortTermSummary(session)
        if (generated) {
            settings.putSessionMessageCounter(session.id, 0)
            return true
        }
    }
    return false
}
