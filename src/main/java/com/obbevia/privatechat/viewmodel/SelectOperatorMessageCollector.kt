/*
 * Merges each emitted message list into the view model and traces its size, but only while its
 * session stays current.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.util.ChatTrace
import kotlinx.coroutines.flow.FlowCollector

internal class SelectOperatorMessageCollector(
    private val viewModel: ChatViewModel,
    private val session: ChatSession
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // Emissions for a session that is no longer current are ignored.
        if (viewModel._currentSession.value?.id != session.id) return
        ChatTrace.d("ChatVM", "flow session=${session.id} count=${value.size}")
        viewModel.mergeMessagesFromFlow(value)
    }
}
