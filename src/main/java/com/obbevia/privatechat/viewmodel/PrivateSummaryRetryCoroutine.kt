/*
 * After the retry time, this reruns the short-term summary if three things hold: the rolling
 * summary still failed, auto-retry is on, and its retry time has come. It then frees its job slot
 * and schedules again for any later retry.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

internal suspend fun ChatViewModel.privateSummaryRetryCoroutine(scope: CoroutineScope, retryAt: Long, session: ChatSession) {
            // A retry time already in the past gives a negative gap, which is clamped to zero
            // delay.
            delay((retryAt - System.currentTimeMillis()).coerceAtLeast(0L))
            val status = settings.getRollingSummaryStatus(session.id)
            if (status.state == "failed" &&
                settings.summaryAutoRetryEnabled &&
                System.currentTimeMillis() >= status.nextRetryAt
            ) {
                generateShortTermSummary(session)
            }
            // Drop the entry only if it still points at this job.
            privateSummaryRetryJobs.remove(session.id, scope.coroutineContext[Job])
            // The status is read again because the summary attempt above may have changed it.
            val next = settings.getRollingSummaryStatus(session.id)
            if (next.state == "failed" &&
                settings.summaryAutoRetryEnabled &&
                next.nextRetryAt > System.currentTimeMillis()
            ) {
                schedulePrivateSummaryRetry(session, next.nextRetryAt)
            }
}
