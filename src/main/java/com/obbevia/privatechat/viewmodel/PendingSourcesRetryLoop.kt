/*
 * Retries pending memory sources with an argument of 20 every minute, after a one-minute start
 * delay.
 */
package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.runPendingSourcesRetryLoop() {
    delay(60_000)
    while (true) {
        memoryV2Pipeline.retryPendingSources(20)
        delay(60_000)
    }
}
