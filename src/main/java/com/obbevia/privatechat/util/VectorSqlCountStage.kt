/*
 * Binds the Context so ProblemChecker.vectorSqlCount runs as a no-argument suspend function
 * returning its String.
 */
package com.obbevia.privatechat.util

import android.content.Context

/** Database-lane stage: runs [ProblemChecker.vectorSqlCount]. */
internal class VectorSqlCountStage(private val context: Context) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.vectorSqlCount(context)
}
