package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatSession

/**
 * Builds the stable impression text for the session's operator through the memory pipeline.
 */
internal suspend fun ChatViewModel.buildApiMessagesStableImpression(session: ChatSession): String {
    return memoryV2Pipeline.buildPrivateStableImpression(session.operatorId)
}
