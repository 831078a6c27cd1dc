/*
 * Sends one private-reply request: it counts the attempt, logs the stage and message count, calls
 * the model, passes the full result to the caller, and returns only its content.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.viewmodel.shared.SharedUtils

internal suspend fun ChatViewModel.generateCompletePrivateReplyRequest(
    onAttempt: () -> Unit,
    debugOperationId: String,
    stage: String,
    requestMessages: List<AiMessage>,
    logTag: String,
    onChatResult: (SharedUtils.ChatCallResult) -> Unit
): String {
    onAttempt()
    DebugLogger.conversationStep(
        debugOperationId,
        "私聊",
        "调用统计",
        "开始",
        "阶段=$stage；本次API构建消息=${requestMessages.size}条；每次重试单独计数"
    )
    // Only stage "model_primary_request" keeps logTag unchanged. Any other stage appends
    // "ContentRetry", so logTag "Chat" becomes "ChatContentRetry".
    val tag = if (stage == "model_primary_request") logTag else "${logTag}ContentRetry"
    val requestResult = sharedUtils.chatResult(requestMessages, tag)
    onChatResult(requestResult)
    return requestResult.content
}
