/*
 * Handles daily content work. Every run first ensures today's plan, and "plan" runs stop there.
 * "moment", "private" and "private_follow_up" runs then deliver one scheduled item for an operator
 * through MainViewModel extension functions. Items tagged with another day's cycle are logged and
 * dropped. Only a retryable delivery failure or an exception asks WorkManager to retry.
 */
package com.obbevia.privatechat.automation

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obbevia.privatechat.data.backup.BackupRestoreMaintenance
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.ScheduledDeliveryResult
import com.obbevia.privatechat.viewmodel.deliverScheduledMoment
import com.obbevia.privatechat.viewmodel.deliverScheduledPrivate
import com.obbevia.privatechat.viewmodel.deliverScheduledProactiveFollowUp
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.OperatorStateUpdater
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import org.koin.java.KoinJavaComponent

class DailyContentWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // Unlike ContextMaintenanceWorker, an active backup restore ends this run as a
            // success, so the item is skipped rather than retried.
            if (BackupRestoreMaintenance.active) return Result.success()
            val repository = KoinJavaComponent.get<ChatRepository>(ChatRepository::class.java)
            val settings = KoinJavaComponent.get<SettingsRepository>(SettingsRepository::class.java)
            // Planning happens before the type check, so delivery runs also ensure today's plan.
            DailyContentScheduler.ensureTodayPlanSuspending(applicationContext, repository, settings)
            if (inputData.getString("type") == "plan") return Result.success()

            val viewModel = MainViewModel(
                applicationContext as Application, repository, settings,
                KoinJavaComponent.get(AppStateHolder::class.java),
                KoinJavaComponent.get(SharedUtils::class.java),
                KoinJavaComponent.get(OperatorStateUpdater::class.java),
                false
            )
            val operatorId = inputData.getString("operatorId") ?: return Result.success()
            val deliveryId = inputData.getString("deliveryId") ?: "0"
            // A missing cycle falls back to the current one, so such work always passes the
            // cross-day check below.
            val cycleId = inputData.getString("cycle") ?: DailyContentScheduler.cycleId()

            // Deliveries belonging to another day's cycle are dropped without a retry.
            if (cycleId != DailyContentScheduler.cycleId()) {
                // The log records the type, both ids, and the stored and current cycle.
                DebugLogger.diagnostic(
                    "DailyContent/CrossDayDrop",
                    "type=${inputData.getString("type")},operatorId=$operatorId,deliveryId=$deliveryId,cycle=$cycleId,now=${DailyContentScheduler.cycleId()}"
                )
                return Result.success()
            }

            // An unrecognised or missing type yields SKIPPED, so the work completes without a
            // retry.
            val result = when (inputData.getString("type")) {
                "moment" -> viewModel.deliverScheduledMoment(operatorId, cycleId, deliveryId)
                "private" -> viewModel.deliverScheduledPrivate(operatorId, cycleId, deliveryId)
                "private_follow_up" -> viewModel.deliverScheduledProactiveFollowUp(operatorId, cycleId, deliveryId)
                else -> ScheduledDeliveryResult.SKIPPED
            }
            // This is checked again because a backup restore may have started during delivery. In
            // that case the outcome is ignored and the work ends as a success.
            if (BackupRestoreMaintenance.active) return Result.success()
            if (result == ScheduledDeliveryResult.RETRYABLE_FAILURE) Result.retry() else Result.success()
        } catch (e: Exception) {
            // Any exception is retried with WorkManager's backoff.
            Result.retry()
        }
    }
}
