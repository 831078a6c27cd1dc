/*
 * One-time startup repair: after ten seconds, restores retention between two snapshots, then
 * recovers indexes and retries sources with default arguments.
 */
package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.runStartupRetentionRepair() {
    delay(10_000)
    logMemoryStartupSnapshot("before_retention_repair")
    dataViewModel.restorePermanentMemoryRetentionIfNeeded()
    logMemoryStartupSnapshot("after_retention_repair")
    recoverMissingMemoryIndexes()
    memoryV2Pipeline.retryPendingSources()
}
