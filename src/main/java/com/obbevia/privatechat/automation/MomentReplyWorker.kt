/*
 * Runs one scheduled moment reply in the background. It reads the id stored under "turn" and
 * builds a MainViewModel from dependencies fetched through Koin. It then passes the id to
 * executeMomentReplyTask, whose result picks success or retry. Retries use the exponential backoff
 * set when the job was scheduled.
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
import com.obbevia.privatechat.viewmodel.executeMomentReplyTask
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.OperatorStateUpdater
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import org.koin.java.KoinJavaComponent

class MomentReplyWorker(
    context: Context, params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Postpone while a backup restore is in progress
        if (BackupRestoreMaintenance.active) return Result.retry()
        // A missing id counts as success rather than failure, so the job ends and is not retried.
        val id = inputData.getString("turn")
            ?: return Result.success()
        val repo = KoinJavaComponent.get<ChatRepository>(ChatRepository::class.java)
        // A new view model is built on every run, with false as its last argument.
        val vm = MainViewModel(
            applicationContext as Application,
            repo,
            KoinJavaComponent.get(SettingsRepository::class.java),
            KoinJavaComponent.get(AppStateHolder::class.java),
            KoinJavaComponent.get(SharedUtils::class.java),
            KoinJavaComponent.get(OperatorStateUpdater::class.java),
            false
        )
        // A false result asks WorkManager to retry later. Success ends the unique work, so the
        // same id can be scheduled again.
        return if (vm.executeMomentReplyTask(id)) Result.success()
            else Result.retry()
    }
}
