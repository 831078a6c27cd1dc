/*
 * Launches a coroutine that waits until the turn's next attempt time and runs its reply task. It
 * then always removes the turn from pendingCommentJobs.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ReplyTurn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

/** 等到下次尝试时间后执行朋友圈回复任务，结束时（含异常）移除挂起索引。 */

internal fun MainViewModel.armMomentRepliesJob(scope: CoroutineScope, turn: ReplyTurn): Job {
    return scope.launch {
        try {
            // A past-due time clamps to zero, so nextAttemptAt 5 s ago gives delay(0).
            delay((turn.nextAttemptAt - System.currentTimeMillis()).coerceAtLeast(0L))
            executeMomentReplyTask(turn.id)
        } finally {
            pendingCommentJobs.remove(turn.id)
        }
    }
}
