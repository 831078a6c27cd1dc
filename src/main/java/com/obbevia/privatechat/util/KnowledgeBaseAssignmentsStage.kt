package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

/**
 * Checklist stage: the knowledge-base assignments probe.
 */
internal suspend fun knowledgeBaseAssignmentsStage(repository: ChatRepository): String =
    ProblemChecker.knowledgeBaseAssignmentsProbe(repository)
