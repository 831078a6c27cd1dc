/*
 * Requests one chat completion for a group reply, logs it in the shared usage summary, and returns
 * only the reply text, which may be null.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.viewmodel.shared.SharedUtils

internal class GenerateGroupReply(
    private val chatCompletionUsage: SharedUtils.ChatUsageSummary,
    private val viewModel: GroupChatViewModel,
    private val apiMessages: List<AiMessage>,
    private val tag: String,
    private val replyMaxTokens: Int?
) {
    suspend operator fun invoke(): String? {
        // An attempt is counted before the request, so a request that throws still counts as an
        // attempt.
        chatCompletionUsage.recordAttempt()
        val result = viewModel.sharedUtils.chatResult(apiMessages, tag, replyMaxTokens)
        chatCompletionUsage.record(result)
        return result.content
    }
}
