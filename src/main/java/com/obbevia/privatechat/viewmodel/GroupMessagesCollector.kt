/*
 * Receives message lists from a flow. Each list is merged into the view model only while the group
 * it was built for is still current, and its size is traced first.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.util.ChatTrace
import kotlinx.coroutines.flow.FlowCollector

internal class GroupMessagesCollector(
    private val viewModel: GroupChatViewModel,
    private val groupSessionId: String
) : FlowCollector<List<ChatMessage>> {
    /**
     * The group check runs on every emission, so switching groups stops merges without ending
     * collection.
     */
    override suspend fun emit(value: List<ChatMessage>) {
        // Ignore emissions for a group that is no longer the current one
        if (viewModel._currentGroupId.value != groupSessionId) return
        ChatTrace.d("GroupVM", "flow group=$groupSessionId count=${value.size}")
        viewModel.mergeGroupMessagesFromFlow(value)
    }
}
