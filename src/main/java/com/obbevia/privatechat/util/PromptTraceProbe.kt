package com.obbevia.privatechat.util

import android.content.Context

/**
 * Runs the prompt trace probe.
 */
internal class PromptTraceProbe(
    private val context: Context,
) {
    /**
     * Any exception from the probe reaches the caller unchanged.
     */
    suspend fun run(): String = ProblemChecker.promptTraceProbe(context)
}
