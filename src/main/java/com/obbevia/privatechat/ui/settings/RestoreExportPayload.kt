/*
 * Restores a JSON export file chosen on the backup screen. readExportPayload tells a JSON export
 * from other files by its first non-whitespace byte, then decodes it and checks that it holds
 * something to restore. restoreExportPayload restores a full backup at once. An operator-only
 * export is instead stored in pendingOperatorsExport, and OperatorsExportDialogs shows for as long
 * as that value is set. The two MutableState objects are owned by the caller and shared by these
 * functions.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.data.ExportPayload
import com.obbevia.privatechat.data.backup.BackupFormatException
import com.obbevia.privatechat.data.backup.BackupRestoreMaintenance
import com.obbevia.privatechat.data.backup.decodePackage
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 导出文件里有干员与关系之外的内容时是完整备份，只有干员（和关系）时是干员导出。 */
private fun ExportPayload.isFullBackup() =
    listOf(sessions, messages, memories, anchors, moments, momentLikes, momentComments, diaries, memoryItems, settings).any { it != null }

/**
 * 所选文件是 JSON 导出文件（[ExportPayload]）时读出它；是 zip 等其他文件时为 null，照备份包校验。
 * 读不出、或既不是完整备份也不是干员导出时为失败，带着原因。
 */
internal fun readExportPayload(file: File): Result<ExportPayload>? {
    // Only the first character is read to tell; a large backup zip is not read whole here.
    val first = file.inputStream().buffered().use { input -> generateSequence { input.read().takeIf { it >= 0 } }.firstOrNull { !it.toChar().isWhitespace() } }
    // An empty or all-whitespace file gives null here and is treated as not JSON. For example, a
    // file starting with "  \n{" passes.
    if (first != '{'.code) return null
    // runCatching turns both decode errors and the format check below into a failed Result that
    // carries the reason.
    return runCatching {
        decodePackage(ExportPayload.serializer(), file.readBytes(), "导出文件").also {
            // A payload with none of the full-backup fields and no operators fails. Operators
            // alone are enough to pass.
            if (!it.isFullBackup() && it.operators == null) throw BackupFormatException("不是完整备份或干员导出")
        }
    }
}

/** 完整备份经 DataViewModel.importFullBackup 写回；干员导出等用户在对话框里选新建或覆盖。 */
internal suspend fun restoreExportPayload(
    viewModel: MainViewModel,
    payload: ExportPayload,
    state: MutableState<BackupUiState>,
    pendingOperatorsExport: MutableState<ExportPayload?>
) {
    // An operator-only export is not written here. State returns to Idle, and the pending value
    // opens the dialogs.
    if (!payload.isFullBackup()) {
        state.value = BackupUiState.Idle
        pendingOperatorsExport.value = payload
        return
    }
    state.value = BackupUiState.Working("正在恢复导出文件")
    // Workers that wake during the restore stand aside and retry later.
    BackupRestoreMaintenance.active = true
    // join waits for the import job, and the maintenance flag is cleared only after it ends. The
    // refreshes that follow read the restored operators and sessions, filtered by the hidden ids
    // in settings.
    viewModel.dataViewModel.importFullBackup(payload).join()
    BackupRestoreMaintenance.active = false
    viewModel.appState.refreshOperators(viewModel.repository.getAllOperatorsSync())
    viewModel.appState.refreshAllSessions(viewModel.repository.getAllSessionsSync(), viewModel.settings.hiddenIds)
    state.value = BackupUiState.Success("恢复完成", "已恢复导出文件里的数据")
}

/** 干员导出：新建文件里还没有的干员（已有的不变），或选文件里的一位覆盖同一干员。 */
@Composable
internal fun OperatorsExportDialogs(
    scope: CoroutineScope,
    viewModel: MainViewModel,
    state: MutableState<BackupUiState>,
    pendingOperatorsExport: MutableState<ExportPayload?>,
    choosingOverwrite: MutableState<Boolean>,
) {
    // With nothing pending, no dialog is shown.
    val payload = pendingOperatorsExport.value ?: return
    val operators = payload.operators.orEmpty()
    // Clears both states, so the next export starts again at the first dialog.
    fun close() {
        pendingOperatorsExport.value = null
        choosingOverwrite.value = false
    }
    // Both dialogs close before the import starts. The new mode passes an empty target id, and the
    // overwrite mode passes the chosen operator's id.
    fun import(mode: String, targetOpId: String, done: String) {
        close()
        scope.launch {
            viewModel.dataViewModel.importOperators(payload, mode, targetOpId).join()
            viewModel.appState.refreshOperators(viewModel.repository.getAllOperatorsSync())
            state.value = BackupUiState.Success("干员已导入", done)
        }
    }
    // Tapping 覆盖 switches this same composable to the operator chooser without clearing the
    // pending payload.
    if (!choosingOverwrite.value) {
        AlertDialog(
            onDismissRequest = ::close,
            title = { Text("导入干员：${operators.joinToString("、") { it.name }}") },
            text = { Text("可新建文件里还没有的干员（已有的不变），或用文件里的一位覆盖同一干员。", fontSize = 13.sp) },
            confirmButton = { TextButton(onClick = { import("new", "", "已新建文件里还没有的干员") }) { Text("新建") } },
            dismissButton = { TextButton(onClick = { choosingOverwrite.value = true }) { Text("覆盖") } }
        )
    } else {
        AlertDialog(
            onDismissRequest = ::close,
            title = { Text("用哪位干员覆盖") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Each operator in the file gets one clickable row, which overwrites using
                    // that operator's id.
                    operators.forEach { op ->
                        Text(op.name, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clickable {
                            import("overwrite", op.id, "已覆盖「${op.name}」")
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = ::close) { Text("取消") } }
        )
    }
}
