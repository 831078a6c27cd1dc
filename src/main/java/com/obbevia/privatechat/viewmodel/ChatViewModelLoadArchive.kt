/*
 * Replaces a session's current chapter with the messages stored in an archive, under
 * archiveOperationMutex so archive operations do not interleave. It first checks and decodes the
 * archive, then cancels the session's requests and saves the current chapter as a history segment.
 * The repository then restores the messages along with a short-term memory built from the summary.
 * After that, per-session cursors, counters, turn state, mode and restart time are reset or
 * restored. onComplete gets false on rejection and true only after every step has run.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatArchiveContext
import com.obbevia.privatechat.shared.model.ChatHistorySegment
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Memory
import com.obbevia.privatechat.shared.model.MemoryType

import kotlin.random.Random

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

suspend fun ChatViewModel.loadArchiveSession(
    archiveId: String,
    session: ChatSession,
    onComplete: (Boolean) -> Unit
) {
    archiveOperationMutex.withLock {
        // Only a finished archive of this session whose messages still decode can be loaded
        val loaded = repository.getChatArchive(archiveId)
            ?.takeIf { it.sessionId == session.id && it.status == "ready" && it.summary.isNotBlank() }
            ?.let { archive ->
                runCatching {
                    // A decode failure turns into null through runCatching, so corrupt JSON takes
                    // the same rejection path as a missing or unfinished archive.
                    json.decodeFromString(ListSerializer(ChatMessage.serializer()), archive.messagesJson)
                }.getOrNull()?.let { archive to it }
            }
        if (loaded == null) {
            onShowToast("该存档尚未整理完成，暂时不能读取")
            onComplete(false)
            return@withLock
        }
        val (archive, messages) = loaded

        cancelSessionRequests(session.id)
        settings.advanceMemoryTimelineEpoch(session.id)

        val oldProgress = currentChapterMessages(session.id)

        // Keep the current chapter as a history segment before it is replaced
        val history = oldProgress
            .takeIf { it.isNotEmpty() }
            ?.let {
                // The id joins the current millis with a random 0..9999 suffix, making collisions
                // within one millisecond unlikely.
                ChatHistorySegment(
                    id = "history_${System.currentTimeMillis()}_${(0..9999).random(Random)}",
                    sessionId = session.id,
                    title = "读取「${archive.title}」前的旧进度",
                    reason = "archive_load",
                    messagesJson = json.encodeToString(ListSerializer(ChatMessage.serializer()), it),
                    createdAt = System.currentTimeMillis(),
                )
            }

        val now = System.currentTimeMillis()
        // The summary becomes a short-term memory with expiresAt Long.MAX_VALUE. The same now
        // value is reused for updateLastMessage.
        repository.restoreChatArchive(
            sessionId = session.id,
            operatorId = session.operatorId,
            historySegment = history,
            messages = messages,
            shortTermMemory = Memory(
                sessionId = session.id,
                operatorId = session.operatorId,
                type = MemoryType.SHORT_TERM,
                content = archive.summary,
                createdAt = now,
                expiresAt = Long.MAX_VALUE,
            ),
        )

        // Preview text of the last message not sent by the user and not a system message
        val preview = messages.asReversed()
            .firstOrNull { !it.isMe && it.type != "system" }
            ?.let {
                // For ai_json, the formatted text has the bracketed labels matched by the regex
                // turned into spaces, then is trimmed and cut to 50 characters. Other types use
                // the first 50 characters of content. If no message matches, the preview is empty.
                if (it.type == "ai_json") formatPrivateHistoryForPrompt(it).replace(
                    Regex("【(?:旁白|台词|台詞)(?:[：:])?】"),
                    " ",
                ).trim().take(50) else it.content.take(50)
            }.orEmpty()
        repository.updateLastMessage(session.id, preview, now)
        settings.putString("archive_note_${session.id}", archive.note)

        settings.putBoolean("archive_context_active_${session.id}", true)
        settings.putBoolean("archive_private_recall_ready_${session.id}", false)
        // Summary and memory-extraction cursors and the message counter restart at 0 for the
        // restored chapter.
        settings.putSummaryCursor(session.id, 0L)
        settings.putMemoryExtractionCursor(session.id, 0L)
        settings.putSessionMessageCounter(session.id, 0)

        // A blank stateJson or JSON that fails to decode gives null, which clears the stored turn
        // state instead of keeping the old one.
        val restoredTurnState = archive.stateJson
            .takeIf { it.isNotBlank() }
            ?.let {
                runCatching { json.decodeFromString(ChatArchiveContext.serializer(), it).turnState }.getOrNull()
            }
        if (restoredTurnState != null) {
            settings.putPrivateTurnState(session.id, restoredTurnState)
        } else {
            clearPrivateTurnState(session.id)
        }
        // The counter is bumped whether the turn state was restored or cleared.
        privateTurnStateUpdates.value += 1L
        _currentMode.value = archive.mode
        settings.putLastMode(session.operatorId, archive.mode)
        repository.updateSessionMode(session.id, archive.mode)

        // The restart time is zeroed both in the in-memory value and in settings.
        _sessionRestartAt.value = 0L
        settings.putSessionRestartAt(session.id, 0L)
        onShowToast("已读取存档「${archive.title}」")
        onComplete(true)
    }
}
