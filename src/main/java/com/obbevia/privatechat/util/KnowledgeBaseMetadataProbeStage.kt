/*
 * Binds one ChatRepository to ProblemChecker.knowledgeBaseMetadataProbe as a no-argument suspend
 * function returning its String result.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal class KnowledgeBaseMetadataProbeStage(
    private val repository: ChatRepository,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.knowledgeBaseMetadataProbe(repository)
}
