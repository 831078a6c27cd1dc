/*
 * Sends the prompt as one system message with tag "ReplySuggestion" and returns the reply
 * unparsed.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

internal suspend fun ChatViewModel.generateInspirationsRawResult(prompt: String): String {
    val messages = listOf(AiMessage("system", prompt))
    return sharedUtils.chat(messages, "ReplySuggestion")
}
