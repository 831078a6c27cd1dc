/*
 * Runs one auto group-chat round. It reads the group id and plan from the input, drops the round
 * when the session is gone or claim fails, and otherwise hands the session to a MainViewModel
 * built for this run. Only a backup restore in progress makes it ask WorkManager to retry.
 */
package com.obbevia.privatechat.automation

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obbevia.privatechat.data.backup.BackupRestoreMaintenance
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.OperatorStateUpdater
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import org.koin.java.KoinJavaComponent

/** 跑自动群聊的一轮；下一轮或重试由这一轮的结果排好，所以任务本身总是成功结束。 */
class GroupAutoChatWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // While a restore is in progress the round is not claimed, and WorkManager retries later
        // with its backoff.
        if (BackupRestoreMaintenance.active) return Result.retry()
        val groupId = inputData.getString("group") ?: return Result.success()
        // Input values that are missing become an empty token, revision 0 and round 0.
        val plan = SettingsRepository.GroupAutoChatPlan(
            inputData.getString("token").orEmpty(), inputData.getLong("revision", 0L), inputData.getInt("round", 0)
        )
        val repo = KoinJavaComponent.get<ChatRepository>(ChatRepository::class.java)
        val settings = KoinJavaComponent.get<SettingsRepository>(SettingsRepository::class.java)
        // 群已删除、计划已换或这一轮已认领过时，这一轮作废。
        val session = repo.getSession(groupId) ?: return Result.success()
        if (!GroupAutoChatScheduler.claim(settings, groupId, plan)) return Result.success()
        // Builds a view model for this run alone, from objects resolved through Koin.
        val vm = MainViewModel(
            applicationContext as Application, repo, settings,
            KoinJavaComponent.get(AppStateHolder::class.java),
            KoinJavaComponent.get(SharedUtils::class.java),
            KoinJavaComponent.get(OperatorStateUpdater::class.java),
            false
        )
        vm.groupChatViewModel.runAutoChatRound(session, plan)
        // Reports success whatever the round did, so WorkManager never reruns it.
        return Result.success()
    }
}
