/*
 * Clears derived context for a private session after a message changes, then schedules maintenance
 * to rebuild it.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.automation.ContextMaintenanceScheduler
import com.obbevia.privatechat.shared.settings.SettingsRepository
import org.koin.core.context.GlobalContext

/**
 * 撤回消息后，按会话局部失效三类 cursor，保存并删除现有短期记忆快照，随后调度上下文维护。
 */
internal suspend fun ChatViewModel.rebuildPrivateContextAfterRecall(sessionId: String, changedMessageId: Long) {
    // The changed id and pending flag are written before anything is reset.
    settings.putString("context_rebuild_changed_$sessionId", changedMessageId.toString())
    settings.putBoolean("context_rebuild_pending_$sessionId", true)
    settings.advanceMemoryTimelineEpoch(sessionId)
    settings.putMemoryExtractionCursor(sessionId, 0L)
    settings.putSummaryCursor(sessionId, 0L)
    settings.putRollingSummaryStatus(sessionId, SettingsRepository.RollingSummaryStatus())
    repository.memoryV2.invalidateChangedMessage(sessionId, changedMessageId)
    // The old summary text is saved before deletion, and nothing is saved when no memory exists.
    repository.getShortTermMemory(sessionId)?.let { settings.putString("context_rebuild_previous_summary_$sessionId", it.content) }
    repository.deleteShortTermMemory(sessionId)
    // Only the changed-id key is blanked; the pending flag stays true.
    settings.putString("context_rebuild_changed_$sessionId", "")
    // Scheduling comes last, after every reset above.
    ContextMaintenanceScheduler.schedule(GlobalContext.get().get(), sessionId, isGroup = false)
}
