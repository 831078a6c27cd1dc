/*
 * Regenerates one AI reply while holding the session's AI mutex: it builds a prompt that leaves
 * out the old reply, then asks for a complete private reply. It swaps the stored and displayed
 * content only if the stored reply is still the original. Any failure puts the original back on
 * screen. The finally block ends loading, unlocks only a mutex it took, and clears the session's
 * mode-transition notice.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.regenerateAiMessageJob(
    session: ChatSession,
    requestId: Long,
    userMsg: ChatMessage,
    previousReply: String,
    msgId: Long,
    mode: String,
    originalReply: ChatMessage
) {
    // Set only after lock() returns, so finally never unlocks when beginLoading or aiMutexFor
    // threw first.
    var mutexAcquired = false
    // Puts the original reply back in place of the message being regenerated.
    fun showUnchangedMessage() {
        // Reads the current list, so changes made while waiting on the mutex are kept.
        val latest = _messages.value
        _messages.value = latest.map { if (it.id == msgId) originalReply else it }
    }

    try {
        beginLoading(session.id, requestId)
        val mutex = aiMutexFor(session.id)
        mutex.lock()
        mutexAcquired = true
        val apiMessages = buildRegenerateApiMessages(
            session = session,
            userContent = userMsg.content,
            previousReply = previousReply,
            idsToExclude = setOf(msgId),
            regeneratingAiMessageId = msgId,
            mode = mode
        )
        val privateReply =
            generateCompletePrivateReply(apiMessages, mode, "ChatRegenerate")
        sharedUtils.trackTokens("private", apiMessages, privateReply.toString())
        val rawJson = sharedUtils.aiService.cleanJson(
            try {
                json.encodeToString(OfflineModeResponse.serializer(), privateReply)
            } catch (e: Exception) {
                privateReply.toString()
            }
        )
        // A blank or incomplete reply is saved as a failure under a new message id, and the
        // original is not touched.
        if (rawJson.isBlank() || !isCompletePrivateReply(privateReply, mode)) {
            val failureMessageId = repository.getNextMessageId()
            savePrivateFailure(session.id, failureMessageId, mode)
            showUnchangedMessage()
            return
        }

        val replaced = repository.messages.replaceReplyIfUnchanged(originalReply, rawJson)
        // A false result means the stored reply changed meanwhile; the throw sends this to the
        // generic handler.
        if (!replaced) {
            throw IllegalStateException("原回复已被修改或撤回，本次重说结果未覆盖记录")
        }
        repository.deleteMessageDisplayEvents(originalReply.id)
        markUnreadIfNotCurrent(session.id)
        _messages.value = _messages.value.map {
            if (it.id == msgId) originalReply.copy(content = rawJson) else it
        }
        rebuildPrivateContextAfterRecall(session.id, msgId)
    } catch (e: CancellationException) {
        showUnchangedMessage()
        throw e
    } catch (e: Exception) {
        showUnchangedMessage()
        DebugLogger.log("Chat/Regenerate", "重新生成失败: ${e.message?.take(100)}")
        val failureMessageId = repository.getNextMessageId()
        savePrivateFailure(session.id, failureMessageId, mode, e)
    } finally {
        finishLoading(session.id, requestId)
        if (mutexAcquired) aiMutexFor(session.id).unlock()
        modeTransitionNotices.remove(session.id)
    }
}
