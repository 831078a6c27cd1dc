package com.obbevia.privatechat.util

import android.content.Context

/**
 * Runs the native backup table probe.
 */
internal class NativeBackupTableProbe(
    private val context: Context,
) {
    /**
     * Any exception from the probe reaches the caller unchanged.
     */
    suspend fun run(): String = ProblemChecker.nativeBackupTableProbe(context)
}
