package com.obbevia.privatechat.util

import kotlinx.coroutines.delay

/**
 * Waits five minutes, then abandons the given check.
 */
internal class AbandonTimer(
    private val checkId: String,
) {
    suspend fun run() {
        // 300,000 ms is five minutes; cancelling this coroutine during the delay skips the
        // abandon.
        delay(300_000L)
        ProblemChecker.abandon(checkId)
    }
}
