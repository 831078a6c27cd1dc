/*
 * Asks the operator to keep talking after an earlier ai_json reply. The request runs as a tracked
 * session request under the session mutex, in the original reply's mode. The result is saved as a
 * new ai_json message, or as a failure notice.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/** 请角色接着回复 [messageId] 说下去：同样的回复格式，结果存为角色的下一条回复。 */
fun ChatViewModel.continueReply(messageId: Long) {
    val session = _currentSession.value ?: return
    launchRequest(session.id) {
        val original = repository.getMessageById(messageId)?.takeIf { it.type == "ai_json" } ?: return@launchRequest
        // nanoTime serves as the request id, so finishLoading clears only this request's waiting
        // state.
        val requestId = System.nanoTime()
        beginLoading(session.id, requestId)
        try {
            aiMutexFor(session.id).withLock {
                // No ids are excluded and there is no cut-off, so the full recent history is the
                // context and the fixed instruction is the final user message.
                val apiMessages = buildApiMessages(session, "请接着你上一条回复继续说下去，不要重复已经说过的话。", emptySet(), null, original.mode)
                val reply = generateCompletePrivateReply(apiMessages, original.mode, "ChatContinue")
                val rawJson = sharedUtils.aiService.cleanJson(json.encodeToString(OfflineModeResponse.serializer(), reply))
                sharedUtils.trackTokens("private", apiMessages, rawJson)
                repository.sendMessage(
                    session.id,
                    ChatMessage(
                        id = repository.getNextMessageId(), sessionId = session.id, senderName = session.operatorName,
                        content = rawJson, type = "ai_json", mode = original.mode,
                        emotion = reply.emotion, activity = reply.state, location = reply.location
                    )
                )
                // The unread count rises only if the user switched to another session during
                // generation.
                markUnreadIfNotCurrent(session.id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DebugLogger.log("Chat/Continue", "继续生成失败: ${e.message?.take(100)}")
            // The failure notice uses the original message's mode.
            savePrivateFailure(session.id, repository.getNextMessageId(), original.mode, e)
        } finally {
            finishLoading(session.id, requestId)
        }
    }
}
