/*
 * Collects knowledge base ids that any active member has an enabled assignment for and that
 * settings enable for the group chat book.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

internal suspend fun loadMemberBookIds(
        activeMembers: List<Operator>,
        model: GroupChatViewModel
) =
        activeMembers.flatMap { member ->
                    model.repository.knowledgeBases.getAssignments(member.id)
                            .filter {
                                // Both checks must pass; toSet below drops ids assigned to several
                                // members, and no members gives an empty set.
                                it.enabled &&
                                        model.settings.isKnowledgeBaseEnabledForBook(
                                                it.knowledgeBaseId,
                                                "group_chat"
                                        )
                            }
                            .map { it.knowledgeBaseId }
                }
                .toSet()
