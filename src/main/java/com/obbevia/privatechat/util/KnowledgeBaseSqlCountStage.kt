/*
 * Binds a Context to ProblemChecker.knowledgeBaseSqlCount as a no-argument suspend function
 * returning String.
 */
package com.obbevia.privatechat.util

import android.content.Context

internal class KnowledgeBaseSqlCountStage(
    private val context: Context,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.knowledgeBaseSqlCount(context)
}
