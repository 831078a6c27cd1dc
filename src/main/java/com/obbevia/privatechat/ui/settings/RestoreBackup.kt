/*
 * Restores a backup payload into the repository, limited to the current content selection, and
 * reports progress through the given callback.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.data.backup.BackupContentSelection
import com.obbevia.privatechat.data.backup.BackupPayload
import com.obbevia.privatechat.data.backup.BackupRestoreProgress
import com.obbevia.privatechat.data.backup.RestoreDatabaseExecutor
import com.obbevia.privatechat.shared.data.ChatRepository

suspend fun restoreBackup(
    repository: ChatRepository,
    restoreSelection: MutableState<BackupContentSelection>,
    payload: BackupPayload,
    progress: (BackupRestoreProgress) -> Unit
) {
    val restoreExecutor = RestoreDatabaseExecutor(repository)
    // The selection is read once here, so changes to it during the restore do not affect this run.
    val selection = restoreSelection.value
    restoreExecutor.restore(payload, selection, progress)
}
