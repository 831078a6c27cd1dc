/*
 * Resets a group's stored context after a message changes: it marks the changed id and a pending
 * rebuild, advances the memory epoch, zeroes both cursors, clears rolling-summary status,
 * invalidates memory tied to that message, and schedules group context maintenance.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.automation.ContextMaintenanceScheduler
import com.obbevia.privatechat.shared.settings.SettingsRepository

internal suspend fun rebuildGroupContextAfterRecall(
    groupId: String,
    viewModel: GroupChatViewModel,
    changedMessageId: Long,
) {
    viewModel.settings.putString(
        "context_rebuild_changed_$groupId",
        changedMessageId.toString(),
    )
    viewModel.settings.putBoolean("context_rebuild_pending_$groupId", true)
    viewModel.settings.advanceMemoryTimelineEpoch(groupId)
    viewModel.settings.putMemoryExtractionCursor(groupId, 0L)
    viewModel.settings.putSummaryCursor(groupId, 0L)
    viewModel.settings.putRollingSummaryStatus(
        groupId,
        SettingsRepository.RollingSummaryStatus(),
    )
    viewModel.repository.memoryV2.invalidateChangedMessage(groupId, changedMessageId)
    // The old short-term summary is saved under its own key only when one exists, then deleted
    // either way.
    viewModel.repository.getShortTermMemory(groupId)?.let { memory ->
        viewModel.settings.putString(
            "context_rebuild_previous_summary_$groupId",
            memory.content,
        )
    }
    viewModel.repository.deleteShortTermMemory(groupId)
    // The changed-id key is blanked after invalidation, while the pending flag set above stays
    // true.
    viewModel.settings.putString(
        "context_rebuild_changed_$groupId",
        "",
    )
    ContextMaintenanceScheduler.schedule(viewModel.context, groupId, isGroup = true)
}
