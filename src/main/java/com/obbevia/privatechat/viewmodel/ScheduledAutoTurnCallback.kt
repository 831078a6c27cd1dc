/*
 * Handles the outcome of one automatic group-chat turn: while the plan's token and revision are
 * still the current claim, a success schedules the next round; otherwise the claim is released and
 * a retry notice is logged. Either way the waiting coroutine is then resumed with the outcome.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.automation.GroupAutoChatScheduler
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.util.DebugLogger

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class ScheduledAutoTurnCallback(
        private val viewModel: GroupChatViewModel,
        private val groupId: String,
        private val plan: SettingsRepository.GroupAutoChatPlan,
        private val continuation: CancellableContinuation<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(succeeded: Boolean) {
        // A successful turn whose claim is no longer current takes the release path, the same as a
        // failure.
        if (succeeded &&
                        GroupAutoChatScheduler.isCurrentClaim(
                                viewModel.settings,
                                groupId,
                                plan.token,
                                plan.revision,
                        )
        ) {
            GroupAutoChatScheduler.scheduleNext(
                    context = viewModel.context,
                    settings = viewModel.settings,
                    groupId = groupId,
                    completedRound = plan.round,
                    token = plan.token,
                    revision = plan.revision,
            )
        } else {
            // The round passed is one below the plan's, so a failed round 4 releases with round 3.
            GroupAutoChatScheduler.releaseClaim(
                    context = viewModel.context,
                    settings = viewModel.settings,
                    groupId = groupId,
                    round = plan.round - 1,
                    token = plan.token,
                    revision = plan.revision,
            )
            DebugLogger.log(
                    "GroupChat/Auto",
                    "自动群聊未生成，已释放计划等待稍后重试: group=$groupId round=${plan.round}",
            )
        }
        // The isActive check skips resuming a continuation that was already cancelled or
        // completed.
        if (continuation.isActive) continuation.resume(succeeded)
    }
}
