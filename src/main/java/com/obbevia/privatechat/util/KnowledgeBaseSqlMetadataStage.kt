/*
 * Binds a Context to ProblemChecker.knowledgeBaseSqlMetadata as a no-argument suspend String
 * function.
 */
package com.obbevia.privatechat.util

import android.content.Context

internal class KnowledgeBaseSqlMetadataStage(
    private val context: Context,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.knowledgeBaseSqlMetadata(context)
}
