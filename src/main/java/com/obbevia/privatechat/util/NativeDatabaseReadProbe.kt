package com.obbevia.privatechat.util

import android.content.Context

/**
 * Runs the native database read probe.
 */
internal class NativeDatabaseReadProbe(
    private val context: Context,
) {
    /**
     * Any exception from the probe reaches the caller unchanged.
     */
    suspend fun run(): String = ProblemChecker.nativeDatabaseReadProbe(context)
}
