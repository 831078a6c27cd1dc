/*
 * Binds the Context so ProblemChecker.vectorSqlSignatureSize runs as a no-argument suspend
 * function; every invoke call reruns the check.
 */
package com.obbevia.privatechat.util

import android.content.Context

/** Database-lane stage: runs [ProblemChecker.vectorSqlSignatureSize]. */
internal class VectorSqlSignatureSizeStage(private val context: Context) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.vectorSqlSignatureSize(context)
}
