package com.obbevia.privatechat.util

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

// Marks the probe as timed out unless it completed within 60 seconds.
suspend fun privateAiProbeTimeout(completed: AtomicBoolean, checkId: String) {
    delay(60_000L)
    // Whichever side flips the flag first records the outcome, so a late completion and the
    // timeout never both mark.
    if (completed.compareAndSet(false, true)) {
        ProblemChecker.mark(
            checkId,
            "private_ai_probe",
            ProblemStageStatus.TIMEOUT,
            60_000L,
            "errorClass=AI_TIMEOUT,errorMessage=structured private reply exceeded 60s",
        )
    }
}
