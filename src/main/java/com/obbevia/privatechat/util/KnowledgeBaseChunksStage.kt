package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

/**
 * Checklist stage: the knowledge-base chunks probe.
 */
internal suspend fun knowledgeBaseChunksStage(repository: ChatRepository): String =
    ProblemChecker.knowledgeBaseChunksProbe(repository)
