/*
 * Binds the repository so ProblemChecker.knowledgeBaseReadinessProbe runs as a no-argument suspend
 * function; every invoke call reruns it, with no caching.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

/** Database-lane stage: runs [ProblemChecker.knowledgeBaseReadinessProbe] against [repository]. */
internal class KnowledgeBaseReadinessStage(private val repository: ChatRepository) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.knowledgeBaseReadinessProbe(repository)
}
