/*
 * Sends the prompt as the only system message, labelled GenPrompt, passing 1400 to chat.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

internal suspend fun MainViewModel.generateOperatorPromptText(prompt: String): String =
    sharedUtils.chat(listOf(AiMessage("system", prompt)), "GenPrompt", 1400)
