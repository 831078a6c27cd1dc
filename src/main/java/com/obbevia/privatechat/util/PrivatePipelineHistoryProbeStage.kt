/*
 * Binds the repository so ProblemChecker.privatePipelineHistoryProbe runs as a no-argument suspend
 * function; every invoke call reruns it, with no caching.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

/** Database-lane stage: runs [ProblemChecker.privatePipelineHistoryProbe] against [repository]. */
internal class PrivatePipelineHistoryProbeStage(private val repository: ChatRepository) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.privatePipelineHistoryProbe(repository)
}
