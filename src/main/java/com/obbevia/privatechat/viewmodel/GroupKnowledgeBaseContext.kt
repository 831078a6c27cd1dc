/*
 * Recalls knowledge-base text for the active operators' ids, the tag block and the bound books,
 * keeps the recall result on the view model, and returns its text.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

internal class GroupKnowledgeBaseContext(
    private val viewModel: GroupChatViewModel,
    private val activeOperators: List<Operator>,
    private val tagBlock: String,
    private val boundBookIds: Set<String>
) {
    suspend operator fun invoke(): String {
        // Yields an empty string when no builder, no result or no text is found.
        val builder = viewModel.knowledgeBaseContextBuilder ?: return ""
        val result = builder.forOperatorsRecall(
            activeOperators.map { it.id },
            tagBlock,
            2,
            720,
            boundBookIds
        ) ?: return ""
        // Set only after a result is found, so the earlier value is kept otherwise.
        viewModel.groupKbRecall = result
        return result.text ?: ""
    }
}
