package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment

/**
 * Assignments go through the object returned by getKnowledgeBases, not the repository directly.
 */
internal suspend fun OperatorViewModel.replaceKnowledgeBaseAssignments(
    id: String,
    knowledgeBaseAssignments: List<OperatorKnowledgeBaseAssignment>
) {
    repository.getKnowledgeBases()
        .replaceAssignments(
            id,
            knowledgeBaseAssignments
        )
}
