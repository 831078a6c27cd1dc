/*
 * Sends the messages through the view model's shared chat call and returns its text.
 */
package com.obbevia.privatechat.ui.chat

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.viewmodel.MainViewModel

internal suspend fun requestInnerThoughts(viewModel: MainViewModel, messages: List<AiMessage>, attempt: Int): String {
    // Attempt 0 uses InnerThoughts; any other value, such as 1, uses InnerThoughtsRetry.
    val taskType = if (attempt == 0) "InnerThoughts" else "InnerThoughtsRetry"
    return viewModel.sharedUtils.chat(messages, taskType, 300, 0.7)
}
