/*
 * Runs context maintenance for one chat session, reading the session id and group flag written by
 * ContextMaintenanceScheduler. It builds a MainViewModel from Koin dependencies, hands the session
 * to the group or one-to-one chat view model, and turns the outcome into a WorkManager result.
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
import java.util.concurrent.CancellationException
import org.koin.java.KoinJavaComponent

class ContextMaintenanceWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // While a backup restore is active, the run is retried later rather than dropped.
        if (BackupRestoreMaintenance.active) return Result.retry()
        // Missing input, or a session that no longer exists, ends as a success, so that work is
        // not retried.
        val sessionId = inputData.getString("session") ?: return Result.success()
        val isGroup = inputData.getBoolean("group", false)
        val repo = KoinJavaComponent.get<ChatRepository>(ChatRepository::class.java)
        val session = repo.getSession(sessionId) ?: return Result.success()
        val settings = KoinJavaComponent.get<SettingsRepository>(SettingsRepository::class.java)
        val vm = MainViewModel(
            applicationContext as Application, repo, settings,
            KoinJavaComponent.get(AppStateHolder::class.java),
            KoinJavaComponent.get(SharedUtils::class.java),
            KoinJavaComponent.get(OperatorStateUpdater::class.java),
            false
        )
        // The CancellationException clause must come before the generic one because it is an
        // Exception subclass. It lets WorkManager stop the coroutine instead of the stop turning
        // into a retry.
        val delivered = try { if (isGroup) vm.groupChatViewModel.runContextMaintenance(session)
                        else vm.chatViewModel.runContextMaintenance(session) }
                    catch (cancellation: CancellationException) { throw cancellation }
                    catch (e: Exception) { return Result.retry() }
        // Only a true result ends the work; false retries with the scheduler's exponential
        // backoff.
        return if (delivered) Result.success() else Result.retry()
    }
}
