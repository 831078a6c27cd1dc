/*
 * Binds the Context so ProblemChecker.supportManualProbe runs as a no-argument suspend function
 * returning its String.
 */
package com.obbevia.privatechat.util

import android.content.Context

/** Database-lane stage: runs [ProblemChecker.supportManualProbe]. */
internal class SupportManualProbeStage(private val context: Context) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.supportManualProbe(context)
}
