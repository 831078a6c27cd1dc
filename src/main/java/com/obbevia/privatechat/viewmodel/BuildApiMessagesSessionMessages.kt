/*
 * Gathers the session's private history for API messages by driving readPrivateHistoryWindow,
 * which pages through buildApiMessagesSessionWindow, and logs a diagnostic when that read was
 * capped.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.readPrivateHistoryWindow
import com.obbevia.privatechat.util.DebugLogger

internal suspend fun ChatViewModel.buildApiMessagesSessionMessages(
    historyReadLimit: Int,
    session: ChatSession,
    excludeMessageIds: Set<Long>,
    historyBeforeMessageId: Long?
): List<ChatMessage> {
    val sessionRestartAt = settings.getSessionRestartAt(session.id)
    // historyReadLimit counts rounds, not messages, and the ids in excludeMessageIds are left out
    // of the window.
    val historyRead = readPrivateHistoryWindow(
        roundLimit = historyReadLimit,
        restartAt = sessionRestartAt,
        excludedIds = excludeMessageIds,
        beforeMessageId = historyBeforeMessageId,
        fetchPage = { cursor, pageSize ->
            buildApiMessagesSessionWindow(session, cursor, pageSize)
        }
    )
    // When capped is set, the returned messages may cover fewer rounds than asked for, and they
    // are still returned.
    if (historyRead.capped) {
        DebugLogger.diagnostic(
            "Context/History/特殊",
            "私聊历史读取达到安全上限；设置回看=${historyReadLimit} 轮，读取=${historyRead.readCount}条，实际历史可能不足"
        )
    }
    return historyRead.messages
}
