/*
 * Checks active dispatches every minute, starting one minute after launch, and never returns.
 */
package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.runActiveDispatchesLoop() {
    delay(60_000) // Initial delay
    while (true) {
        dispatchViewModel.checkActiveDispatches()
        delay(60_000)
    }
}
