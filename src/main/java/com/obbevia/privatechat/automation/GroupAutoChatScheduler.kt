/*
 * Keeps at most one pending auto-chat round per group as unique work, and guards it with a saved
 * plan (token, revision, round). refresh brings each group in line with its settings.
 * GroupAutoChatWorker calls claim before a round. After the round, scheduleNext or releaseClaim
 * queues the next one. Every enqueue waits the group's current interval and needs a network.
 */
package com.obbevia.privatechat.automation

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.settings.SettingsRepository.GroupAutoChatPlan
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 自动群聊的排程。开着自动群聊的群各有一个计划（token、revision、最近认领的 round），每一轮是唯一任务
 * "group-auto-chat-<群 id>" 里的一个 [GroupAutoChatWorker]，间隔取群设置。群设置改动后 revision 变了，
 * 按旧计划认领的轮次随之作废：既不排下一轮，也不重排。
 */
object GroupAutoChatScheduler {
    private fun workName(groupId: String) = "group-auto-chat-$groupId"

    /** 按各群的设置重排：关掉的群撤掉计划；计划仍有效时保留已排的一轮；没有计划或设置改过时换新计划，从第 1 轮排起。 */
    fun refresh(context: Context, settings: SettingsRepository, groupIds: List<String>) {
        for (groupId in groupIds) {
            val plan = settings.getGroupAutoChatPlan(groupId)
            val revision = settings.getGroupAutoChatRevision(groupId)
            when {
                // A disabled group that has no saved plan is left as it is.
                !settings.isGroupAutoChatEnabled(groupId) -> if (plan != null) {
                    settings.putGroupAutoChatPlan(groupId, null)
                    WorkManager.getInstance(context).cancelUniqueWork(workName(groupId))
                }
                // KEEP leaves a round already pending in place. If nothing is pending, round
                // plan.round + 1 is queued: a plan at round 3 queues round 4.
                plan != null && plan.revision == revision ->
                    enqueue(context, settings, groupId, plan.token, revision, plan.round + 1, ExistingWorkPolicy.KEEP)
                else -> {
                    // A new random token with round 0 makes round 1 the next to claim. REPLACE
                    // drops any work queued under the old plan.
                    val fresh = GroupAutoChatPlan(UUID.randomUUID().toString(), revision, 0)
                    settings.putGroupAutoChatPlan(groupId, fresh)
                    enqueue(context, settings, groupId, fresh.token, revision, 1, ExistingWorkPolicy.REPLACE)
                }
            }
        }
    }

    /** 保存的计划仍是这一个（token 与 revision 都对上），群设置没改过，自动群聊也仍开着。 */
    fun isCurrentClaim(settings: SettingsRepository, groupId: String, token: String, revision: Long): Boolean {
        val plan = settings.getGroupAutoChatPlan(groupId) ?: return false
        return plan.token == token && plan.revision == revision &&
            revision == settings.getGroupAutoChatRevision(groupId) && settings.isGroupAutoChatEnabled(groupId)
    }

    /** Worker 开跑前认领本轮：计划有效，且本轮是下一轮（或进程中断后重跑的同一轮）。 */
    fun claim(settings: SettingsRepository, groupId: String, plan: GroupAutoChatPlan): Boolean {
        val saved = settings.getGroupAutoChatPlan(groupId) ?: return false
        // The saved round must be one below the claimed round, or equal to it for a rerun. With
        // saved round 3, claims for rounds 3 and 4 pass, while 2 and 5 fail.
        if (!isCurrentClaim(settings, groupId, plan.token, plan.revision) || saved.round !in plan.round - 1..plan.round) return false
        // Saving the claimed plan records the round as taken, so a second claim for the next round
        // needs this one done.
        settings.putGroupAutoChatPlan(groupId, plan)
        return true
    }

    /** 一轮成功后排下一轮，接在当前任务之后。 */
    fun scheduleNext(context: Context, settings: SettingsRepository, groupId: String, completedRound: Int, token: String, revision: Long) =
        enqueue(context, settings, groupId, token, revision, completedRound + 1, ExistingWorkPolicy.APPEND_OR_REPLACE)

    /** 一轮没成时把计划退回 [round]，隔一个间隔再试下一轮；认领已作废时什么也不做。 */
    fun releaseClaim(context: Context, settings: SettingsRepository, groupId: String, round: Int, token: String, revision: Long) {
        if (!isCurrentClaim(settings, groupId, token, revision)) return
        // The saved round becomes `round`, and round + 1 is queued. claim accepts it because the
        // saved round is exactly one below.
        settings.putGroupAutoChatPlan(groupId, GroupAutoChatPlan(token, revision, round))
        enqueue(context, settings, groupId, token, revision, round + 1, ExistingWorkPolicy.APPEND_OR_REPLACE)
    }

    private fun enqueue(
        context: Context, settings: SettingsRepository, groupId: String, token: String, revision: Long, round: Int,
        policy: ExistingWorkPolicy,
    ) {
        val request = OneTimeWorkRequestBuilder<GroupAutoChatWorker>()
            .setInitialDelay(settings.getGroupAutoChatIntervalMinutes(groupId).toLong(), TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("group" to groupId, "token" to token, "revision" to revision, "round" to round))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(workName(groupId), policy, request)
    }
}
