/*
 * Restores app data from an ExportPayload and manages memory retention and cleanup, passing all
 * storage work to ChatRepository and SettingsRepository. Imports run in viewModelScope and return
 * their Job, so callers can wait for them to finish. A full backup is written in a fixed order,
 * ending with the settings snapshot and then the onMemoryImportCompleted callback. A retention
 * change is stored before it is read back, so a value of zero restores memory items marked as
 * expired.
 */
package com.obbevia.privatechat.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbevia.privatechat.data.ExportPayload
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.CleanupRepository
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.settings.SettingsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DataViewModel(
    private val repository: ChatRepository,
    private val settings: SettingsRepository,
    private val onMemoryImportCompleted: suspend () -> Unit = {}
) : ViewModel() {

    /** 把导出文件 [payload] 里的数据写回；返回的任务在全部写完时结束。 */
    fun importFullBackup(payload: ExportPayload): Job {
        // A null payload list is skipped. The social lists use orEmpty, so restoreSocialBackup is
        // always called, with empty lists when they are missing.
        return viewModelScope.launch {
            payload.operators?.forEach { repository.insertOperator(it.toEntity()) }
            payload.relationships?.forEach { repository.insertRelationship(it.toEntity()) }
            payload.sessions?.forEach { repository.insertSession(it.toEntity()) }
            payload.messages?.forEach { repository.restoreMessage(it.toEntity()) }
            payload.memories?.forEach { repository.saveMemory(it) }
            payload.anchors?.forEach { repository.saveAnchor(it) }
            repository.restoreSocialBackup(
                moments = payload.moments.orEmpty(),
                likes = payload.momentLikes.orEmpty(),
                comments = payload.momentComments.orEmpty()
            )
            payload.diaries?.forEach { repository.insertDiary(it) }
            // Imported items get a fresh id; anything above L1 is archived
            payload.memoryItems?.forEach { item ->
                repository.insertMemoryItem(
                    item.copy(
                        id = 0,
                        status = if (item.memoryLevel == MemoryLevel.L1) item.status else "archived"
                    )
                )
            }
            // Settings are applied after all data rows. The callback runs last, and only if every
            // earlier step finished without throwing.
            importSettingsSnapshot(payload.settings ?: emptyMap())
            onMemoryImportCompleted()
        }
    }

    // ── 导入联系人 ──────────────────────────────────────

    /** 导入 [payload] 里的干员与关系；返回的任务在导入完时结束。 */
    fun importOperators(payload: ExportPayload, mode: String, targetOpId: String): Job {
        return viewModelScope.launch {
            // If the payload has no operators, nothing is imported, relationships included.
            val ops = payload.operators ?: return@launch
            // In "new" mode, operators whose id already exists are left as they are. In
            // "overwrite" mode, only the operator matching targetOpId is written. Any other mode
            // skips operators but still imports relationships.
            when (mode) {
                "new" -> ops.forEach { op ->
                    val existing = repository.getOperator(op.id)
                    if (existing == null) repository.insertOperator(op.toEntity())
                }
                "overwrite" -> {
                    if (targetOpId.isNotBlank()) {
                        // If targetOpId is not in the payload, the whole launch returns, so
                        // relationships are not imported either.
                        val op = ops.find { it.id == targetOpId } ?: return@launch
                        repository.insertOperator(op.toEntity())
                    }
                }
            }
            // 导入关系
            payload.relationships?.forEach { repository.insertRelationship(it.toEntity()) }
        }
    }

    /** 备份里的设置快照逐项写回设置。 */
    fun importSettingsSnapshot(snapshot: Map<String, String>) {
        // Keys missing from the snapshot keep their current values.
        snapshot.forEach { (key, value) -> settings.putString(key, value) }
    }

    // ── 保留规则与清理 ──────────────────────────────────

    /** 记忆保留天数；0 为永久保留，此时把标为过期的记忆恢复。 */
    suspend fun updateMemoryRetention(days: Int) {
        // Writing first matters because the restore check reads the stored value back. For
        // example, 0 days triggers the restore, while 30 days leaves items unchanged.
        settings.putInt(CleanupRepository.MEMORY_ITEMS_DAYS, days)
        restorePermanentMemoryRetentionIfNeeded()
    }

    /** 记忆按永久保留时，恢复此前被标为过期的记忆。 */
    suspend fun restorePermanentMemoryRetentionIfNeeded() {
        // The default of 0 means an unset value also counts as permanent retention and triggers
        // the restore.
        if (settings.getInt(CleanupRepository.MEMORY_ITEMS_DAYS, 0) == 0) repository.cleanup.restorePermanentMemoryItems()
    }

    /** 按当前各项保留规则清理过期数据。 */
    suspend fun cleanupAllExpired() = repository.cleanupExpiredData()
}

/** 数据管理页经主视图模型调用的保留规则与清理。 */
suspend fun MainViewModel.updateMemoryRetention(days: Int) = dataViewModel.updateMemoryRetention(days)

/**
 * Both extensions run in the caller's coroutine rather than launching their own.
 */
suspend fun MainViewModel.cleanupAllExpired() = dataViewModel.cleanupAllExpired()
