/*
 * Once a day, after a ten-second start delay, restores memory retention, purges expired data, logs
 * any drop in counts, then recovers indexes, retries pending sources and trims anchors for each
 * operator.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.util.DebugLogger
import kotlinx.coroutines.delay

internal suspend fun MainViewModel.runMemoryCleanupLoop() {
    delay(10_000)
    while (true) {
        val before = logMemoryStartupSnapshot("before_cleanup")
        dataViewModel.restorePermanentMemoryRetentionIfNeeded()
        dataViewModel.cleanupAllExpired()
        // Repository cleanup failures are swallowed so the rest of the pass still runs.
        try { repository.cleanupExpiredData() } catch (e: Exception) {}
        val after = logMemoryStartupSnapshot("after_cleanup")
        // A fall in either count, for example a total going from 120 to 115, is logged as a
        // diagnostic.
        if (after.total < before.total || after.privateItems < before.privateItems) {
            DebugLogger.diagnostic(
                "Memory/StartupCountDrop",
                "beforeTotal=${before.total},afterTotal=${after.total},beforePrivate=${before.privateItems},afterPrivate=${after.privateItems}"
            )
        }
        settings.putString("memory_startup_snapshot_v1", "${after.total},${after.privateItems}")
        recoverMissingMemoryIndexes(50)
        memoryV2Pipeline.retryPendingSources(20)
        operators.value.forEach { op ->
            try { repository.enforceAnchorRetain(op.id, 200) } catch (e: Exception) {}
            delay(40)
        }
        delay(86_400_000)
    }
}
