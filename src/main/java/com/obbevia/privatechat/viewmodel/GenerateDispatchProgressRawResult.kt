/*
 * Sends the progress prompt as one system message tagged "Dispatch"; returns the reply.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

internal suspend fun DispatchViewModel.generateDispatchProgressRawResult(prompt: String): String {
    return sharedUtils.chat(listOf(AiMessage("system", prompt)), "Dispatch")
}
