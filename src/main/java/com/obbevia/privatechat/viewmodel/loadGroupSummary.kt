/*
 * Fetches a group session's short-term memory from the repository, keyed by session id.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun loadGroupSummary(
        model: GroupChatViewModel,
        groupSessionId: String
) = model.repository.getShortTermMemory(groupSessionId)
