/*
 * Enqueues a one-time ContextMaintenanceWorker run for one session, passing the session id and
 * group flag under the keys the worker reads.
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
import java.util.concurrent.TimeUnit

object ContextMaintenanceScheduler {

    /** Enqueues unique maintenance work per session; an already pending request is kept. */
    fun schedule(context: Context, sessionId: String, isGroup: Boolean,
                 triggerAtMillis: Long = System.currentTimeMillis()) {
        val request = OneTimeWorkRequestBuilder<ContextMaintenanceWorker>()
            .setInitialDelay((triggerAtMillis - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("session" to sessionId, "group" to isGroup))
            .build()
        // With KEEP, a call made while this session's named work is still pending or running is
        // ignored, so it never moves the earlier run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "context-maintenance-$sessionId",
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
