package com.obbevia.privatechat.util

import kotlinx.coroutines.delay

/**
 * Background watcher that polls the stage map until all stages reach a terminal
 * state (SUCCESS, FAILED, TIMEOUT, NOT_RUN), then finalises the result
 * and clears the check's coroutine scope.
 */
internal class ProgressWatcher(
    private val checkId: String,
) {
    suspend fun run() {
        // Exits at once if another check has taken over, so a stale watcher never finalises the
        // newer check.
        if (ProblemChecker.active.get() != checkId) return
        delay(100)
        while (true) {
            val current = ProblemChecker.progress()
            // An empty stage map counts as all done, so it finalises on the first poll.
            val allDone = current.stages.values.all {
                it.status in setOf(ProblemStageStatus.SUCCESS, ProblemStageStatus.FAILED, ProblemStageStatus.TIMEOUT, ProblemStageStatus.NOT_RUN)
            }
            if (allDone) {
                // Stamps finishedAt only if the snapshot is still current; a concurrent change
                // skips the stamp.
                ProblemChecker.current.compareAndSet(current, current.copy(finishedAt = System.currentTimeMillis()))
                // Clears active only while this check still owns it, leaving a newer check
                // untouched.
                ProblemChecker.active.compareAndSet(checkId, null)
                ProblemChecker.clearCheckScope(checkId)
                return
            }
            if (ProblemChecker.active.get() != checkId) return
            delay(100)
        }
    }
}
