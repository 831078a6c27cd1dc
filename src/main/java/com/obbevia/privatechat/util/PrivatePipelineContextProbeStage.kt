/*
 * Binds the repository so ProblemChecker.privatePipelineContextProbe runs as a no-argument suspend
 * function; every invoke call reruns it, with no caching.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

/** Database-lane stage: runs [ProblemChecker.privatePipelineContextProbe] against [repository]. */
internal class PrivatePipelineContextProbeStage(private val repository: ChatRepository) : suspend () -> String {
    override suspend operator fun invoke(): String = ProblemChecker.privatePipelineContextProbe(repository)
}
