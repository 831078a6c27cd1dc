/*
 * Runs full backup export, restore from a backup or JSON export, operator card import and memory
 * index rebuild from one page. Each action starts from a system document launcher or a button and
 * runs in the screen's coroutine scope, with file and database work on Dispatchers.IO. Every
 * action reports through one BackupUiState shown under the buttons. A chosen backup is validated
 * into PendingRestore, and a confirmation dialog lets the user pick content groups before anything
 * is replaced. Restore and rebuild progress callbacks are tagged with a generation number checked
 * against restoreProgressGeneration. Operator-card and operator-export flows keep their pending
 * data in states read by OperatorCardDialogs and OperatorsExportDialogs.
 */
package com.obbevia.privatechat.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.data.ExportPayload
import com.obbevia.privatechat.data.backup.BackupContentSelection
import com.obbevia.privatechat.data.backup.BackupManifest
import com.obbevia.privatechat.data.backup.BackupRestoreMaintenance
import com.obbevia.privatechat.data.backup.BackupRestoreProgress
import com.obbevia.privatechat.data.backup.BackupRestoreStage
import com.obbevia.privatechat.data.backup.BackupValidationResult
import com.obbevia.privatechat.data.backup.FullBackupService
import com.obbevia.privatechat.data.backup.OperatorImportMode
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.chat.readOperatorCard
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.AccentGreen
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.MainViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/** What the backup page shows under its buttons. */
sealed interface BackupUiState {
    /**
     * Idle draws nothing under the buttons.
     */
    data object Idle : BackupUiState
    /**
     * detail is the progress text. The screen appends "(done/total)" to it while progressNumbers
     * is set.
     */
    data class Working(val detail: String) : BackupUiState
    /**
     * Rendered as a green title with a grey detail line below it.
     */
    data class Success(val title: String, val detail: String) : BackupUiState
    data class Error(val message: String) : BackupUiState
}

/** A checked backup file waiting for the user to confirm the restore. */
private class PendingRestore(val file: File, val manifest: BackupManifest, val issues: List<String>)

/** 备份与恢复：导出完整备份到所选文件，或从备份文件恢复所选内容。 */
@Composable
fun BackupRestoreScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: MainViewModel = koinViewModel()
    val repository: ChatRepository = koinInject()
    /**
     * Created once for the screen's lifetime. It is given the application context, so it does not
     * keep the Activity.
     */
    val service = remember { FullBackupService(context.applicationContext, repository) }
    val state = remember { mutableStateOf<BackupUiState>(BackupUiState.Idle) }
    /**
     * Kept outside the dialog, so the group choices made for one restore carry over to the next
     * while the screen stays open.
     */
    val restoreSelection = remember { mutableStateOf(BackupContentSelection()) }
    val pendingRestore = remember { mutableStateOf<PendingRestore?>(null) }
    // Each restore gets a new generation; progress of an older one is dropped.
    val restoreProgressGeneration = remember { mutableIntStateOf(0) }
    val progressDialog = remember { mutableStateOf<String?>(null) }
    /**
     * Holds (done, total). It is reset to null after each restore or rebuild, so later Working
     * states show plain text.
     */
    val progressNumbers = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val pendingOperatorCard = remember { mutableStateOf<OperatorPackage?>(null) }
    val availableOperators = remember { mutableStateOf<List<Operator>>(emptyList()) }
    val operatorImportMode = remember { mutableStateOf(OperatorImportMode.PERSONA_AND_APPEARANCE) }
    /**
     * false shows the first card dialog (new / update / replace), and true shows the list of
     * target operators.
     */
    val selectingUpdateTarget = remember { mutableStateOf(false) }
    val pendingOperatorsExport = remember { mutableStateOf<ExportPayload?>(null) }
    val choosingOverwrite = remember { mutableStateOf(false) }

    /**
     * The file name passed to launch is offered as the suggested name. A null uri means the user
     * cancelled, and nothing happens.
     */
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            runCatching {
                // openOutputStream may return null. error() then throws inside runCatching, and
                // the message ends up in the Error state.
                val output = context.contentResolver.openOutputStream(uri) ?: error("无法写入所选文件")
                // Progress goes through the same scope as the result, so a late step cannot cover it.
                output.use { service.export(it) { p -> scope.launch { state.value = BackupUiState.Working(p.detail) } } }
            }.onSuccess { result ->
                state.value = BackupUiState.Success("备份完成", "已备份 ${result.payload.tables.values.sumOf { it.rows.size }} 条数据、${result.media.sources.size} 张图片")
            }.onFailure { state.value = BackupUiState.Error("备份失败：${it.message}") }
        }
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            // Shown while the picked file is being copied and checked.
            state.value = BackupUiState.Working("正在校验备份文件")
            // A JSON export (ExportPayload) is read as such and restored through DataViewModel.
            var export: Result<ExportPayload>? = null
            // Copies the picked document to one fixed cache file, replacing any earlier copy.
            // Returns a pair of the validation result and that file.
            val checked = withContext(Dispatchers.IO) {
                val file = File(context.cacheDir, "restore_source.zip")
                // !! throws when no stream is returned. runCatching turns that, or any copy error,
                // into an Invalid result. After a successful copy, the file is read as an export
                // payload and then validated as a backup.
                runCatching { context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } } }
                    .fold({ export = readExportPayload(file); service.validate(file) }, { BackupValidationResult.Invalid("无法读取所选文件") }) to file
            }
            // When export holds a result, success restores it through restoreExportPayload and
            // failure reports an error. Either way the coroutine ends here without using checked.
            export?.let { read ->
                read.onSuccess { restoreExportPayload(viewModel, it, state, pendingOperatorsExport) }
                    .onFailure { state.value = BackupUiState.Error("备份文件无法使用：${it.message}") }
                return@launch
            }
            // Invalid shows the reason. Valid clears the status and opens the confirmation dialog
            // through pendingRestore.
            when (val result = checked.first) {
                is BackupValidationResult.Invalid -> state.value = BackupUiState.Error("备份文件无法使用：${result.reason}")
                is BackupValidationResult.Valid -> {
                    state.value = BackupUiState.Idle
                    // Each validation issue is turned into one "title：detail" line, shown in red
                    // in the dialog.
                    pendingRestore.value = PendingRestore(checked.second, result.manifest, result.issues.map { "${it.title}：${it.detail}" })
                }
            }
        }
    }

    /**
     * The card and the full operator list are loaded together on IO. If either fails, only the
     * error is shown.
     */
    val cardLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { readOperatorCard(context, uri) to repository.getAllOperatorsSync() } }
                .onSuccess { (card, operators) ->
                    availableOperators.value = operators
                    pendingOperatorCard.value = card
                }
                .onFailure { state.value = BackupUiState.Error("角色卡无法使用：${it.message}") }
        }
    }

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "备份与恢复", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("完整备份包含会话与消息、干员与关系、动态与日记、记忆、知识库和头像图片。", color = TextSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // The name is precise to the minute, so two exports in the same minute suggest the
            // same file name.
            Button(onClick = {
                exportLauncher.launch("backup_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(Date())}.zip")
            }, modifier = Modifier.fillMaxWidth()) { Text("导出完整备份") }
            OutlinedButton(onClick = { restoreLauncher.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) { Text("从备份恢复") }
            OutlinedButton(onClick = { cardLauncher.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) { Text("导入角色卡") }
            OutlinedButton(onClick = {
                val generation = ++restoreProgressGeneration.intValue
                state.value = BackupUiState.Working("正在重建记忆检索索引")
                scope.launch {
                    // Vectors made under other vector settings are embedded again under the current ones.
                    val result = withContext(Dispatchers.IO) { rebuildIndexes(viewModel, scope, generation, restoreProgressGeneration, progressDialog, progressNumbers) }
                    // Bumped again when the rebuild finishes, so late progress from this run can
                    // no longer overwrite the Success message.
                    restoreProgressGeneration.intValue++
                    progressNumbers.value = null
                    state.value = BackupUiState.Success(
                        "索引已重建",
                        "有效记忆 ${result.eligible} 条：成功 ${result.succeeded} 条，失败 ${result.failed} 条，跳过 ${result.skipped} 条" +
                            result.errors.take(3).joinToString("") { "\n$it" }
                    )
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("重建记忆索引") }
            Spacer(Modifier.height(16.dp))
            when (val s = state.value) {
                BackupUiState.Idle -> Unit
                is BackupUiState.Working -> Text(progressNumbers.value?.let { "${s.detail}（${it.first}/${it.second}）" } ?: s.detail, color = TextPrimary, fontSize = 14.sp)
                is BackupUiState.Success -> {
                    Text(s.title, color = AccentGreen, fontSize = 16.sp)
                    Text(s.detail, color = TextSecondary, fontSize = 13.sp)
                }
                is BackupUiState.Error -> Text(s.message, color = ErrorRed, fontSize = 14.sp)
            }
        }
    }

    /**
     * OperatorCardDialogs draws nothing while no card is pending.
     */
    OperatorCardDialogs(scope, viewModel, state, pendingOperatorCard, availableOperators, operatorImportMode, selectingUpdateTarget)
    OperatorsExportDialogs(scope, viewModel, state, pendingOperatorsExport, choosingOverwrite)

    /**
     * The dialog stays up while pendingRestore is non-null. Both buttons and outside dismissal
     * clear it.
     */
    pendingRestore.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingRestore.value = null },
            title = { Text("从备份恢复") },
            text = {
                Column {
                    // createdAt is treated as epoch milliseconds by Date.
                    Text("备份时间：${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(pending.manifest.createdAt))}。所选内容将替换为备份里的数据。", fontSize = 13.sp)
                    pending.issues.forEach { Text(it, color = ErrorRed, fontSize = 12.sp) }
                    // Each checkbox writes a copy of the current selection with only its own group
                    // changed.
                    val selection = restoreSelection.value
                    SelectionRow("会话与消息", selection.chats) { restoreSelection.value = selection.copy(chats = it) }
                    SelectionRow("干员与关系", selection.operators) { restoreSelection.value = selection.copy(operators = it) }
                    SelectionRow("动态与日记", selection.social) { restoreSelection.value = selection.copy(social = it) }
                    SelectionRow("记忆", selection.memories) { restoreSelection.value = selection.copy(memories = it) }
                    SelectionRow("其他（知识库、派遣、存档等）", selection.others) { restoreSelection.value = selection.copy(others = it) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestore.value = null
                    val generation = ++restoreProgressGeneration.intValue
                    fun progress(p: BackupRestoreProgress) {
                        // Progress may be reported from any thread. Posting to
                        // Dispatchers.Main.immediate keeps state writes on the main thread, and
                        // runs them at once when the caller is already there.
                        scope.launch(Dispatchers.Main.immediate) {
                            showRestoreProgress(generation, p, restoreProgressGeneration, state, progressDialog, progressNumbers)
                        }
                    }
                    scope.launch {
                        // Workers that wake during the restore stand aside and retry later.
                        BackupRestoreMaintenance.active = true
                        // The flag is reset in also, after runCatching, so it goes back to false
                        // on both success and failure.
                        runCatching {
                            progress(BackupRestoreProgress(BackupRestoreStage.VALIDATING, "正在读取备份"))
                            // The read runs on IO. The first value it returns is not used here.
                            val (_, payload, entries) = withContext(Dispatchers.IO) { pending.file.inputStream().use { service.read(it) } }
                            // restoreBackup receives the selection state and this screen's
                            // progress function, so stage updates flow through the same generation
                            // check.
                            restoreBackup(repository, restoreSelection, payload, ::progress)
                            progress(BackupRestoreProgress(BackupRestoreStage.RESTORING_MEDIA, "正在恢复图片"))
                            // Media is restored after the data, from the same payload and entries
                            // that were read above.
                            val media = service.restoreMedia(payload, entries)
                            progress(BackupRestoreProgress(BackupRestoreStage.REBUILDING_RUNTIME, "正在刷新界面数据"))
                            // The in-memory operator and session lists are reloaded from the
                            // database, so other pages show the restored data. Hidden session ids
                            // from settings are passed along.
                            viewModel.appState.refreshOperators(repository.getAllOperatorsSync())
                            viewModel.appState.refreshAllSessions(repository.getAllSessionsSync(), viewModel.settings.hiddenIds)
                            // The number of restored images becomes the success value shown in the
                            // message.
                            media
                        }.also { BackupRestoreMaintenance.active = false }.onSuccess { media ->
                            restoreProgressGeneration.intValue++
                            progressNumbers.value = null
                            // Runs after the generation bump, so no late progress can replace this
                            // message.
                            state.value = BackupUiState.Success("恢复完成", "已恢复所选数据和 $media 张图片")
                        }.onFailure {
                            restoreProgressGeneration.intValue++
                            progressNumbers.value = null
                            state.value = BackupUiState.Error("恢复失败：${it.message}")
                        }
                    }
                }) { Text("恢复") }
            },
            dismissButton = { TextButton(onClick = { pendingRestore.value = null }) { Text("取消") } }
        )
    }
}

/**
 * Shows the operator-card import dialogs for the card in pendingOperatorCard. The first dialog
 * offers a new operator, "update" or full replace. Update and full replace switch to a list of
 * existing operators to import into. Success refreshes the shared operator list, and failure sets
 * an Error state.
 */
@Composable
private fun OperatorCardDialogs(
    scope: CoroutineScope,
    viewModel: MainViewModel,
    state: MutableState<BackupUiState>,
    pendingOperatorCard: MutableState<OperatorPackage?>,
    availableOperators: MutableState<List<Operator>>,
    operatorImportMode: MutableState<OperatorImportMode>,
    selectingUpdateTarget: MutableState<Boolean>,
) {
    val context = LocalContext.current
    // With no pending card, nothing is composed.
    val card = pendingOperatorCard.value ?: return
    val repository = viewModel.repository
    val settings = viewModel.settings
    // The lists of the other pages show the new or changed operator at once.
    suspend fun refreshOperators() = viewModel.appState.refreshOperators(repository.getAllOperatorsSync())
    // Clears both states, so the next card opens at the first dialog again.
    fun close() {
        pendingOperatorCard.value = null
        selectingUpdateTarget.value = false
    }
    fun failed(error: Throwable) {
        state.value = BackupUiState.Error("导入失败：${error.message}")
    }
    // The two dialogs are shown one at a time, chosen by selectingUpdateTarget.
    if (!selectingUpdateTarget.value) {
        AlertDialog(
            onDismissRequest = ::close,
            title = { Text("导入角色卡：${card.payload.operator.name}") },
            text = { Text("可新建一个角色，或导入到已有的角色：更新只换人设、外观和提示词，全部替换连同关系一起替换。", fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // importOperatorCard receives the pending-card and status states, so
                        // closing and the result message are left to it. The shared list is
                        // refreshed only on success.
                        runCatching { importOperatorCard(repository, settings, context, card, availableOperators, state, pendingOperatorCard) }
                            .onSuccess { refreshOperators() }
                            .onFailure(::failed)
                    }
                }) { Text("新建角色") }
            },
            dismissButton = {
                Row {
                    // "更新" sets the mode to persona and appearance before showing the target list.
                    // FullReplaceButton receives the same two states.
                    TextButton(onClick = {
                        operatorImportMode.value = OperatorImportMode.PERSONA_AND_APPEARANCE
                        selectingUpdateTarget.value = true
                    }) { Text("更新") }
                    FullReplaceButton(operatorImportMode, selectingUpdateTarget)
                }
            }
        )
    } else {
        AlertDialog(
            onDismissRequest = ::close,
            title = { Text("导入到哪个角色") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The list comes from the snapshot loaded when the card was read. Operators
                    // created after that point are not offered.
                    availableOperators.value.forEach { target ->
                        Text(target.name, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clickable {
                            scope.launch {
                                // The import runs on IO with the mode chosen in the first dialog.
                                runCatching { withContext(Dispatchers.IO) { importCardIntoTarget(repository, settings, context, card, target, operatorImportMode) } }
                                    .onSuccess {
                                        refreshOperators()
                                        state.value = BackupUiState.Success(
                                            "角色已导入",
                                            "已更新「${target.name}」；导入关系 ${it.importedRelationships} 条，跳过 ${it.skippedRelationships} 条。"
                                        )
                                        // The dialog closes only on success. A failure leaves the
                                        // list open and shows the error under the buttons.
                                        close()
                                    }
                                    .onFailure(::failed)
                            }
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = ::close) { Text("取消") } }
        )
    }
}

/**
 * One checkbox with a label. Only the checkbox responds to taps; the label does not.
 */
@Composable
private fun SelectionRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, fontSize = 14.sp)
    }
}
