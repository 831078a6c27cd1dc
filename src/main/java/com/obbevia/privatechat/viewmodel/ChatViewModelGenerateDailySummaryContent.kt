/*
 * Wraps the prompt as a single system message, sends it with tag "Memory", and returns the reply
 * text.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

internal suspend fun ChatViewModel.generateDailySummaryContent(prompt: String): String {
    val messages = listOf(AiMessage("system", prompt))
    return sharedUtils.chat(messages, "Memory")
}
