/*
 * Binds the Context so ProblemChecker.vectorSqlInvalidRows runs as a no-argument suspend function
 * returning its String result.
 */
package com.obbevia.privatechat.util

import android.content.Context

/** Database-lane stage: runs [ProblemChecker.vectorSqlInvalidRows]. */
internal class VectorSqlInvalidRowsStage(private val context: Context) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.vectorSqlInvalidRows(context)
}
