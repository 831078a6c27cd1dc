package com.obbevia.privatechat.viewmodel

/**
 * The group session's short-term memory serves as its summary.
 */
private suspend fun loadGroupSummary(
        model: GroupChatViewModel,
        groupSessionId: String
) = model.repository.getShortTermMemory(groupSessionId)
