/*
 * Binds a Context and check id so ProblemChecker.privateChatProbe runs as a no-argument suspend
 * function returning its String.
 */
package com.obbevia.privatechat.util

import android.content.Context

/**
 * Database-lane stage: runs [ProblemChecker.privateChatProbe], passing [checkId] through.
 */
internal class PrivateChatProbeStage(
    private val context: Context,
    private val checkId: String
) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.privateChatProbe(context, checkId)
}
