/*
 * Enqueues a ManualReplyWorker for a stored reply turn, as unique work named after the turn id.
 * The work runs only with a network and retries with exponential backoff starting at one minute.
 */
package com.obbevia.privatechat.automation

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** 为一个已存储的回复轮次排一次后台生成，进程被杀后 WorkManager 仍会执行。 */
object ManualReplyScheduler {
    /**
     * Sets no initial delay, so the work runs as soon as a network is available.
     */
    fun scheduleTurn(application: Application, replyTurnId: String) {
        val req = OneTimeWorkRequestBuilder<ManualReplyWorker>()
            .setInputData(workDataOf("turn" to replyTurnId))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP: a turn whose work is still pending or running is not enqueued twice.
        WorkManager.getInstance(application)
            .enqueueUniqueWork("manual-reply-$replyTurnId", ExistingWorkPolicy.KEEP, req)
    }
}
