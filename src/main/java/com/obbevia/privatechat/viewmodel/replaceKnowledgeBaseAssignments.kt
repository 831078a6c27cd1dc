package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment

/**
 * Assignments go through the repository's knowledgeBases part, not the repository directly.
 */
internal suspend fun OperatorViewModel.replaceKnowledgeBaseAssignments(
    id: String,
    knowledgeBaseAssignments: List<OperatorKnowledgeBaseAssignment>
) {
    repository.knowledgeBases
        .replaceAssignments(
            id,
            knowledgeBaseAssignments
        )
}
