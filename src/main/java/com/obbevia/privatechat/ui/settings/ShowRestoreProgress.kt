/*
 * Applies one restore progress update to the screen state, the dialog text and the counters,
 * unless the update belongs to a superseded run.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.data.backup.BackupRestoreProgress

fun showRestoreProgress(
    progressGeneration: Int,
    progress: BackupRestoreProgress,
    restoreProgressGeneration: MutableIntState,
    state: MutableState<BackupUiState>,
    progressDialog: MutableState<String?>,
    progressNumbers: MutableState<Pair<Int, Int>?>
) {
    // Ignore updates from a run that is no longer the current one
    if (progressGeneration != restoreProgressGeneration.intValue) return

    // Keeps the screen in Working with the latest detail text.
    state.value = BackupUiState.Working(progress.detail)
    progressDialog.value = progress.detail

    val completed = progress.completed
    val total = progress.total
    // Counters are shown only when both values are known. For example, completed 3 with total null
    // clears them.
    progressNumbers.value = if (completed != null && total != null) Pair(completed, total) else null
}
