/*
 * Binds the Context so ProblemChecker.databaseSchema runs as a no-argument suspend function
 * returning its String.
 */
package com.obbevia.privatechat.util

import android.content.Context

/** Database-lane stage: runs [ProblemChecker.databaseSchema]. */
internal class DatabaseSchemaStage(private val context: Context) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.databaseSchema(context)
}
