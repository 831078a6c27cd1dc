/*
 * Waits until a scheduled time, then regenerates the group's rolling summary if it is still
 * failed, auto-retry is on and its retry time has passed. It then removes its own entry from the
 * view model's retry-job map. If the status is still failed with a future retry time, it schedules
 * the next attempt, so retries chain.
 */
package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

/** 群聊摘要的延迟重试任务：到点后若仍为失败状态则重新生成，结束后按最新状态决定是否继续排队。 */
internal class GroupSummaryRetryAction(
    private val retryAt: Long,
    private val viewModel: GroupChatViewModel,
    private val groupSessionId: String,
    private val groupName: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A time already passed clamps to 0, so a retryAt 1000 ms ago runs at once.
        delay((retryAt - System.currentTimeMillis()).coerceAtLeast(0L))
        val current = viewModel.settings.getRollingSummaryStatus(groupSessionId)
        if (current.state == "failed" && viewModel.settings.summaryAutoRetryEnabled &&
            System.currentTimeMillis() >= current.nextRetryAt) {
            viewModel.generateGroupShortTermSummary(groupSessionId, groupName)
        }
        // 只移除当前任务自身的登记，不影响之后新排入的任务。
        viewModel.groupSummaryRetryJobs.remove(groupSessionId, scope.coroutineContext[Job])
        // The status is re-read because generation may have changed it. Success, or a retry time
        // that is not in the future, ends the chain.
        val latest = viewModel.settings.getRollingSummaryStatus(groupSessionId)
        if (latest.state == "failed" && viewModel.settings.summaryAutoRetryEnabled &&
            latest.nextRetryAt > System.currentTimeMillis()) {
            viewModel.scheduleGroupSummaryRetry(groupSessionId, groupName, latest.nextRetryAt)
        }
    }
}
