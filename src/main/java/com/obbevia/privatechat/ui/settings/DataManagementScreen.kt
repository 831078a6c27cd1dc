/*
 * Shows the data-management settings page: storage statistics, one retention rule per data kind, a
 * checklist of sessions and operators to delete, and a link to backup. Every load and write is
 * keyed to `refreshKey`. The `LaunchedEffect` reloads sessions, operators and counts whenever the
 * key changes. Retention rows re-read their setting on the same key. Cleanup, rule changes and
 * deletions all run in coroutines from the screen's scope and are handed or bump that key, which
 * ties the page's parts together.
 */
package com.obbevia.privatechat.ui.settings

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.data.CleanupRepository
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 一项自动清理规则：保留天数存于设置的 [prefKey]，0 为永久保留。 */
internal data class CleanupItem(val title: String, val prefKey: String)

/**
 * Row order on screen follows this list, and each `prefKey` is read from settings with 0 as the
 * default.
 */
private val cleanupItems = listOf(
    CleanupItem("聊天记录", CleanupRepository.MESSAGES_DAYS),
    CleanupItem("动态", CleanupRepository.MOMENTS_DAYS),
    CleanupItem("日记", CleanupRepository.DIARIES_DAYS),
    CleanupItem("记忆", CleanupRepository.MEMORY_ITEMS_DAYS),
)

/**
 * The dialog offers these day counts top to bottom, where 0 means the data is never cleaned up.
 */
private val retentionChoices = listOf(0, 7, 30, 90, 180, 365)

/**
 * For example, 30 gives "保留 30 天" and 0 gives "永久保留".
 */
private fun retentionLabel(days: Int) = if (days == 0) "永久保留" else "保留 $days 天"

/** 数据管理：统计信息、保留规则与过期清理、删除所选会话或干员，以及进入完整备份。 */
@Composable
fun DataManagementScreen(viewModel: MainViewModel, onNavigateBack: () -> Unit, onNavigateToBackupRestore: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = viewModel.repository
    val settings = viewModel.settings
    // Bumped after every write so the statistics and rules below are read again.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Kept as a `MutableState` object rather than a delegated var so it can be passed to
    // `cleanUpExpiredData`, and it disables the cleanup button while true.
    val cleaningUp = remember { mutableStateOf(false) }
    var stats by remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
    var sessions by remember { mutableStateOf(emptyList<ChatSession>()) }
    var operators by remember { mutableStateOf(emptyList<Operator>()) }
    // Selections are sets of ids, so toggling the same row twice leaves no duplicate and the
    // delete count stays exact.
    var pendingSessionIds by remember { mutableStateOf(emptySet<String>()) }
    var pendingDeletionIds by remember { mutableStateOf(emptySet<String>()) }
    var editing by remember { mutableStateOf<CleanupItem?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Runs again whenever `refreshKey` changes, and a run still in progress is cancelled by the
    // new one.
    LaunchedEffect(refreshKey.intValue) {
        sessions = loadAllSessions(repository)
        operators = loadAllOperators(repository)
        // Stays empty until the first load finishes, so the statistics section shows no rows at
        // first. Messages are counted with one `getMessagesSync` call per session, so sessions
        // holding 10, 0 and 5 messages give 15.
        stats = listOf(
            "干员" to operators.size,
            "会话" to sessions.size,
            "消息" to sessions.sumOf { repository.getMessagesSync(it.id).size },
            "记忆" to repository.memoryV2.getAllMemoryItems().size,
        )
    }

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "数据管理与备份", onBack = onNavigateBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            SectionTitle("统计信息")
            stats.forEach { (name, count) -> Text("$name：$count", color = TextPrimary, fontSize = 14.sp) }

            SectionTitle("自动清理规则")
            cleanupItems.forEach { item ->
                val days = remember(refreshKey.intValue) { settings.getInt(item.prefKey, 0) }
                // Tapping a row sets `editing`, which opens the retention dialog further down.
                Row(Modifier.fillMaxWidth().clickable { editing = item }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.title, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text(retentionLabel(days), color = TextSecondary, fontSize = 13.sp)
                }
            }
            // The flag is set before the coroutine starts, so a second tap finds the button
            // already disabled.
            Button(
                onClick = { cleaningUp.value = true; scope.launch(Dispatchers.Main) { cleanUpExpiredData(viewModel, context, refreshKey, cleaningUp) } },
                enabled = !cleaningUp.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (cleaningUp.value) "正在清理…" else "立即清理过期数据") }

            SectionTitle("删除会话或干员")
            // The label shows only the operator name, so two sessions with the same operator look
            // alike but are still tracked by their own ids.
            sessions.forEach { session ->
                SelectRow("会话：${session.operatorName}", session.id in pendingSessionIds) { checked ->
                    pendingSessionIds = if (checked) pendingSessionIds + session.id else pendingSessionIds - session.id
                }
            }
            // The listener is built from a setter, the current selection and this operator, and is
            // rebuilt on each recomposition.
            operators.forEach { op ->
                SelectRow("干员：${op.name}", op.id in pendingDeletionIds, DeletionSelectionListener({ pendingDeletionIds = it }, pendingDeletionIds, op))
            }
            // The count adds both sets, so 2 sessions plus 1 operator shows "删除所选（3）".
            OutlinedButton(
                onClick = { confirmDelete = true },
                enabled = pendingSessionIds.isNotEmpty() || pendingDeletionIds.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("删除所选（${pendingSessionIds.size + pendingDeletionIds.size}）") }

            SectionTitle("完整备份")
            Button(onClick = onNavigateToBackupRestore, modifier = Modifier.fillMaxWidth()) { Text("备份与恢复") }
        }
    }

    editing?.let { item ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("${item.title}保留时间") },
            text = {
                Column {
                    retentionChoices.forEach { days ->
                        Text(retentionLabel(days), color = TextPrimary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clickable {
                            // The dialog is closed before the rule is written, so it disappears
                            // even while `applyRetentionRule` is still running.
                            editing = null
                            scope.launch(Dispatchers.Main) { applyRetentionRule(item, viewModel, days, settings, context, refreshKey) }
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { editing = null }) { Text("取消") } }
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除所选数据") },
            text = { Text("所选会话连同其消息与记忆、所选干员连同其关系与私聊将被删除，无法撤销。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // Deletions run one id at a time: a session's memory entries go first,
                        // then the session itself.
                        pendingSessionIds.forEach {
                            repository.deleteMemoryV2BySession(it)
                            repository.deleteDiagnosticSession(it)
                        }
                        // Operators are deleted only after every selected session has been
                        // handled.
                        pendingDeletionIds.forEach { viewModel.operatorViewModel.deleteOperator(it) }
                        // Pushes the new session list and hidden ids into the shared app state so
                        // other screens drop the deleted sessions.
                        viewModel.appState.refreshAllSessions(repository.getAllSessionsSync(), settings.hiddenIds)
                        pendingSessionIds = emptySet()
                        pendingDeletionIds = emptySet()
                        // Selections are cleared before this bump, so the reloaded lists come back
                        // with nothing checked.
                        refreshKey.intValue += 1
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } }
        )
    }
}

/**
 * Puts 16 dp of space above each section heading and 6 dp below it.
 */
@Composable
private fun SectionTitle(title: String) {
    Spacer(Modifier.height(16.dp))
    Text(title, color = TextPrimary, fontSize = 16.sp)
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun SelectRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The checkbox passes its new checked state straight to the caller, which decides how the
        // selection changes.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, color = TextPrimary, fontSize = 14.sp)
    }
}
