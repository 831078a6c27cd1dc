/*
 * Schedules a one-time background job run by MomentReplyWorker for the moment reply named by id,
 * at or after the epoch-millisecond time at. The id reaches the worker as input data under "turn",
 * and the job waits for a network connection.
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

object MomentReplyScheduler {
    fun schedule(
        context: Context,
        id: String,
        at: Long = 0L
    ) {
        // A past or default at gives a negative delay, which is raised to 0 so the job runs at
        // once. For example, at = now + 90000 waits 90 s. Retries back off exponentially from 1
        // minute.
        val req = OneTimeWorkRequestBuilder<MomentReplyWorker>()
            .setInputData(workDataOf("turn" to id))
            .setInitialDelay(
                (at - System.currentTimeMillis())
                    .coerceAtLeast(0),
                TimeUnit.MILLISECONDS
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                1,
                TimeUnit.MINUTES
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // Because of KEEP, a repeat call for the same id is ignored while that job is still
        // pending or running, so its new time is dropped.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "moment-reply-$id",
                ExistingWorkPolicy.KEEP, req
            )
    }
}
