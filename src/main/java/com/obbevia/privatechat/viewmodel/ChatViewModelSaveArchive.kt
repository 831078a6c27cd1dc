/*
 * Saves a private session's current chapter as a "pending" archive row, then tries to summarize
 * every pending archive through the model. saveArchive reads the stored turn state and short-term
 * memory and inserts the row while holding archiveOperationMutex. The summary pass runs after the
 * lock is released. summarizePendingArchives goes through each pending archive, asks the model for
 * a summary (and a title when the row has none), then renames and completes the row. If any
 * archive fails, saveArchive hands this session to ContextMaintenanceScheduler so the summary can
 * be tried again later.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.automation.ContextMaintenanceScheduler
import com.obbevia.privatechat.shared.db.Chat_archives
import com.obbevia.privatechat.shared.model.ChatArchiveContext
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.PrivateTurnState
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.context.GlobalContext

/**
 * 把会话的当前篇章（消息与轮次状态）存为存档 [title]（可留空）并附上 [note]；存档先是整理中，
 * 随即在后台整理，整理不成的由上下文维护稍后再试。
 */
fun ChatViewModel.saveArchive(session: ChatSession, title: String, note: String) {
    scope.launch {
        archiveOperationMutex.withLock {
            // A missing, blank or undecodable turn-state setting becomes null, so a damaged
            // setting never blocks the save.
            val turnState = settings.getString("private_turn_state_${session.id}", "").takeIf { it.isNotBlank() }
                ?.let { runCatching { json.decodeFromString(PrivateTurnState.serializer(), it) }.getOrNull() }
            // When there is no short-term memory, empty text is stored in the context instead.
            val context = ChatArchiveContext(turnState, repository.getShortTermMemory(session.id)?.content.orEmpty())
            val now = System.currentTimeMillis()
            // The id joins the current millisecond with a random number from 0 to 9999, so two
            // saves in the same millisecond clash only if both draws match. The same now fills
            // both trailing timestamps.
            repository.insertChatArchive(
                Chat_archives(
                    "archive_${now}_${(0..9999).random()}", session.id, session.operatorId, title.trim(), note.trim(), _currentMode.value,
                    json.encodeToString(ListSerializer(ChatMessage.serializer()), currentChapterMessages(session.id)), "",
                    json.encodeToString(ChatArchiveContext.serializer(), context), "pending", now, now
                )
            )
        }
        // This runs outside the mutex. False means at least one pending archive is still
        // unsummarized, not necessarily this one, and maintenance is then scheduled for this
        // session.
        if (!summarizePendingArchives()) ContextMaintenanceScheduler.schedule(GlobalContext.get().get(), session.id, isGroup = false)
    }
}

/** 为整理中的存档写摘要（没有标题的一并起标题），写好后存档可读取。都整理完时返回 true。 */
internal suspend fun ChatViewModel.summarizePendingArchives(): Boolean {
    // This only turns false in the generic catch. An archive whose session no longer exists is
    // skipped without clearing it, so it stays pending but still counts as done.
    var allDone = true
    repository.getPendingChatArchives().forEach { archive ->
        val session = repository.getSession(archive.sessionId) ?: return@forEach
        try {
            val messages = json.decodeFromString(ListSerializer(ChatMessage.serializer()), archive.messagesJson).filter { it.type !in nonDialogueTypes }
            // If the stored state can't be read, there is no previous summary, and the prompt then
            // shows a placeholder.
            val previous = runCatching { json.decodeFromString(ChatArchiveContext.serializer(), archive.stateJson).previousSummary }.getOrDefault("")
            val text = rawShortTermSummary(
                "请把${session.operatorName}私聊存档里的【已有摘要】和【对话】整理成这个存档的摘要（300字以内），保留关键事件、约定、称呼与情绪变化。" +
                    (if (archive.title.isBlank()) "第一行只写一个不超过12字的标题，第二行起写摘要。" else "只输出摘要正文。") +
                    "\n【已有摘要】\n${previous.ifBlank { "无" }}\n【对话】\n${transcript(session, messages)}"
            ).trim()
            val lines = text.lines()
            // When a title was requested, the first line is the title and the rest is the summary.
            // For example, "T\nBody" gives the summary "Body". A one-line reply leaves nothing
            // after line one, so the whole text becomes the summary and the title as well.
            val summary = if (archive.title.isBlank()) lines.drop(1).joinToString("\n").trim().ifEmpty { text } else text
            // An empty result throws and is handled by the generic catch, so the archive stays
            // pending and is retried.
            check(summary.isNotEmpty()) { "摘要为空" }
            // The title is written before the archive is completed and is cut to 20 characters,
            // whatever the model returned.
            if (archive.title.isBlank()) repository.renameChatArchive(archive.id, lines.first().trim().take(20))
            repository.completeChatArchive(archive.id, summary)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being counted as a
            // failed archive.
            throw e
        } catch (e: Exception) {
            allDone = false
            DebugLogger.diagnostic("PrivateChat/ArchiveSummaryFailed", "archive=${archive.id},error=${e.javaClass.simpleName}")
        }
    }
    return allDone
}
