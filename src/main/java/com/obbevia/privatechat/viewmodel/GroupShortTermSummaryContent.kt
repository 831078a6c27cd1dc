/*
 * Sends the prompt alone as one system-role message through sharedUtils.chat under the
 * "GroupMemory" tag and returns the string reply.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

internal suspend fun groupShortTermSummaryContent(viewModel: GroupChatViewModel, prompt: String): String = viewModel.sharedUtils.chat(
    listOf(AiMessage(role = "system", content = prompt)),
    "GroupMemory",
)
