/*
 * Wraps the view model's estimateTokens as a (String) -> Int value, so callers can pass it as a
 * function.
 */
package com.obbevia.privatechat.viewmodel

// 估算被移除历史消息的 token 数。
internal class BuildApiMessagesRemovedHistoryEstimator(
    private val viewModel: ChatViewModel
) : (String) -> Int {
    override fun invoke(text: String): Int {
        return viewModel.estimateTokens(text)
    }
}
