/*
 * Sends the prompt alone as one system-role message through sharedUtils.chat under the "Memory"
 * tag and returns the string result.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

internal suspend fun groupDailySummaryContent(viewModel: GroupChatViewModel, prompt: String): String = viewModel.sharedUtils.chat(
    listOf(AiMessage(role = "system", content = prompt)),
    "Memory",
)
