/*
 * Binds a Context to ProblemChecker.memoryItemsStatsProbe and returns its Any? result unchanged,
 * which may be null.
 */
package com.obbevia.privatechat.util

import android.content.Context

internal class MemoryItemsStatsProbeStage(
    private val context: Context,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = ProblemChecker.memoryItemsStatsProbe(context)
}
