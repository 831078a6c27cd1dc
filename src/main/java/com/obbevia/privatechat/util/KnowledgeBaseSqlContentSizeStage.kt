/*
 * Binds one Context to ProblemChecker.knowledgeBaseSqlContentSize as a no-argument suspend
 * function returning String.
 */
package com.obbevia.privatechat.util

import android.content.Context

internal class KnowledgeBaseSqlContentSizeStage(
    private val context: Context,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.knowledgeBaseSqlContentSize(context)
}
