/*
 * Builds the relationship private memory text for the session's operator, matched against the
 * recall query, through the memory pipeline.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession

internal suspend fun ChatViewModel.buildApiMessagesRelationshipContext(
    session: ChatSession,
    recallQuery: String
): String {
    return memoryV2Pipeline.buildRelationshipPrivateMemoryContext(session.operatorId, recallQuery)
}
