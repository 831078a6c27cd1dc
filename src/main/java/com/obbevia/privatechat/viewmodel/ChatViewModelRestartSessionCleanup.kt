/*
 * Archives a session's messages from the previous restart up to this one as a history segment,
 * then deletes the session's long- and short-term memories and clears its preview. It then posts a
 * system message that opens the new chapter. Each stage writes a diagnostic log line. Failures
 * other than cancellation are recorded in privateRestartCleanupFailures by exception class name.
 * Whatever happens, the finally block unregisters this coroutine's job from
 * privateRestartCleanupJobs.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatHistorySegment
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.serialization.builtins.ListSerializer
import kotlin.coroutines.coroutineContext

internal suspend fun ChatViewModel.restartSessionCleanup(
        session: ChatSession,
        restartAt: Long,
        previousRestartAt: Long
) {
    DebugLogger.diagnostic(
            "PrivateChat/RestartCleanup",
            "sessionId=${session.id},stage=start,restartAt=$restartAt"
    )
    try {
        // 归档上次重启之后、本次重启之前的消息
        val messages = repository.getMessagesSync(session.id)
        val messagesToArchive =
                messages.filter {
                    // A previousRestartAt of zero or less removes the lower bound. With
                    // previousRestartAt=100 and restartAt=200, timestamps 100 to 199 are archived
                    // and 200 is not.
                    it.timestamp < restartAt &&
                            (previousRestartAt <= 0L || it.timestamp >= previousRestartAt)
                }
        if (messagesToArchive.isNotEmpty()) {
            val archiveTitle = "重新开始会话前的旧剧情"
            repository.saveChatHistorySegment(
                    ChatHistorySegment(
                            id = "history_${restartAt}_${(0..9999).random()}",
                            sessionId = session.id,
                            title = archiveTitle,
                            reason = "restart",
                            messagesJson =
                                    json.encodeToString(
                                            ListSerializer(ChatMessage.serializer()),
                                            messagesToArchive
                                    ),
                            createdAt = restartAt
                    )
            )
        }
        DebugLogger.diagnostic(
            "PrivateChat/RestartCleanup",
            "sessionId=${session.id},stage=archive_done,oldMessages=${messagesToArchive.size}"
        )
        // 删除由旧消息派生的记忆
        repository.deleteMemoryV2BySession(session.id)
        repository.deleteShortTermMemory(session.id)
        DebugLogger.diagnostic("PrivateChat/RestartCleanup", "sessionId=${session.id},stage=derived_memory_done")
        repository.clearSessionPreview(session.id, restartAt)
        // The opening is stamped with restartAt, so it falls outside this archive window. If a
        // later call passes this restartAt as previousRestartAt, the opening falls inside that
        // call's window, whose lower bound is inclusive.
        val opening =
                ChatMessage(
                        id = repository.getNextMessageId(),
                        sessionId = session.id,
                        senderName = "系统",
                        content =
                                "新的篇章从这里开始。上方为已归档历史，后续回复只参考本篇章内容。",
                        type = "system",
                        mode = _currentMode.value,
                        timestamp = restartAt
                )
        repository.sendMessage(session.id, opening)
        DebugLogger.diagnostic("PrivateChat/RestartCleanup", "sessionId=${session.id},stage=completed")
    } catch (error: Exception) {
        // Cancellation is rethrown so it propagates instead of being recorded as a failure, and
        // the finally block still runs.
        if (error is CancellationException) throw error
        privateRestartCleanupFailures[session.id] = error::class.java.simpleName
        DebugLogger.diagnostic(
            "PrivateChat/RestartCleanupFailed",
            "sessionId=${session.id},stage=failed,error=${error::class.java.simpleName}:${error.message?.take(160)}"
        )
    } finally {
        // The two-argument remove deletes the entry only while it still maps to this coroutine's
        // Job, so a newer cleanup job registered for the same session stays in place.
        privateRestartCleanupJobs.remove(session.id, coroutineContext[Job])
    }
}
