/*
 * Binds the Context so ProblemChecker.sessionIntegrity runs as a no-argument suspend function
 * returning its String.
 */
package com.obbevia.privatechat.util

import android.content.Context

/** Database-lane stage: runs [ProblemChecker.sessionIntegrity]. */
internal class SessionIntegrityStage(private val context: Context) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.sessionIntegrity(context)
}
