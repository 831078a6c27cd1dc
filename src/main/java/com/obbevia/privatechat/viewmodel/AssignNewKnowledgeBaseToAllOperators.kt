/*
 * Appends a knowledge base to every operator's ordered assignment list by rewriting each list
 * whole. The new entry's sortOrder is the old list size, so an operator with three assignments
 * gets it at sortOrder 3.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment

/** 新建的知识库分配给全部干员，排在各自已有的知识库之后；[kbId] 为 null 或已分配时不变。 */
suspend fun MainViewModel.assignNewKnowledgeBaseToAllOperators(kbId: String?) {
    if (kbId == null) return
    for (op in repository.getAllOperatorsSync()) {
        val current = repository.knowledgeBases.getAssignments(op.id)
        if (current.none { it.knowledgeBaseId == kbId }) {
            repository.knowledgeBases.replaceAssignments(op.id, current + OperatorKnowledgeBaseAssignment(op.id, kbId, sortOrder = current.size))
        }
    }
}
