/*
 * Runs a stored reply turn in the background. It loads the turn, builds a MainViewModel for this
 * run, and hands the turn id to the private or group chat view model according to the turn's
 * surface. A false result from either becomes a retry.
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

/** 执行 [ManualReplyScheduler] 排下的回复轮次；没做完的按调度时的指数退避重试。 */
class ManualReplyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // During a backup restore the turn is put off rather than run.
        if (BackupRestoreMaintenance.active) return Result.retry()
        val id = inputData.getString("turn") ?: return Result.success()
        val repo = KoinJavaComponent.get<ChatRepository>(ChatRepository::class.java)
        // A turn id that is no longer stored counts as done and is not retried.
        val turn = repo.replyTurns.get(id) ?: return Result.success()
        val vm = MainViewModel(
            applicationContext as Application,
            repo,
            KoinJavaComponent.get(SettingsRepository::class.java),
            KoinJavaComponent.get(AppStateHolder::class.java),
            KoinJavaComponent.get(SharedUtils::class.java),
            KoinJavaComponent.get(OperatorStateUpdater::class.java),
            false
        )
        // An unknown surface counts as done, so it is never retried.
        val done = when (turn.surface) {
            "private" -> vm.chatViewModel.runReplyTurn(id)
            "group" -> vm.groupChatViewModel.runReplyTurn(id)
            else -> true
        }
        return if (done) Result.success() else Result.retry()
    }
}
