/*
 * Shows two tabs of diagnostics. The log tab merges `DebugLogger`'s plain entries and recorded
 * operations into one list of `LogLine`s, filters it by category and sorts it newest first. That
 * same list is what gets copied to the clipboard. The check tab starts `ProblemChecker` with
 * dependencies injected through Koin, then renders its progress flow. It shows a summary tally and
 * one row per stage, in the order of `stageLabels`.
 */
package com.obbevia.privatechat.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.AccentGreen
import com.obbevia.privatechat.ui.theme.AccentOrange
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.util.DebugLogger
import com.obbevia.privatechat.util.ProblemChecker
import com.obbevia.privatechat.util.ProblemStageStatus
import com.obbevia.privatechat.util.StageProgress
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.compose.koinInject

/** 日志页的一行：一条日志，或一次操作连同它的步骤与附带文本。 */
private data class LogLine(val time: Long, val category: String?, val title: String, val body: String)

/** 调试日志页：操作日志按分类筛选、可复制与清空；问题检查逐项显示各阶段的状态与结果。 */
@Composable
fun DebugLogScreen(onNavigateBack: () -> Unit) {
    /**
     * Saved across configuration changes, where index 0 is the log and 1 is the problem check.
     */
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "调试日志", onBack = onNavigateBack)
        PrimaryTabRow(selectedTabIndex = tab) {
            listOf("操作日志", "问题检查").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        // Only the selected tab is composed, so the other tab's flows are not collected.
        if (tab == 0) OperationLog() else ProblemCheck()
    }
}

@Composable
private fun OperationLog() {
    val context = LocalContext.current
    // Each emission from either flow causes a recomposition and rebuilds the merged list below.
    val entries by DebugLogger.entries.collectAsState()
    val operations by DebugLogger.operations.collectAsState()
    var filter by rememberSaveable { mutableStateOf(OperationFilter.ALL) }
    // The list is rebuilt only when the entries, the operations or the filter change.
    val lines = remember(entries, operations, filter) {
        // Plain entries marked as diagnostic get a "诊断 · " prefix before their tag, and their
        // message becomes the body.
        val all = entries.map { LogLine(it.time, it.category, (if (it.diagnostic) "诊断 · " else "") + it.tag, it.message) } +
            operations.map { op ->
                val steps = op.steps.map { "${it.stage} · ${it.status}：${it.detail}" } + op.modules.map { "【${it.title}】${it.content}" }
                // The body is the summary followed by each step and module line, with empty
                // strings dropped. An empty summary with one step therefore gives a body of just
                // that step line.
                LogLine(op.startedAt, op.category, "${op.feature} · ${op.target} · ${op.mode} · ${op.status}", (listOf(op.summary) + steps).filter { it.isNotEmpty() }.joinToString("\n"))
            }
        // Any filter other than `ALL` keeps only lines whose category equals its label, so lines
        // with a null category appear only under `ALL`. Both sources are then interleaved by time,
        // newest first.
        all.filter { filter == OperationFilter.ALL || it.category == filter.label }.sortedByDescending { it.time }
    }
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OperationFilter.entries.forEach { FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(it.label) }) }
    }
    Row(Modifier.padding(horizontal = 4.dp)) {
        // Copies only the currently filtered lines, in display order, with a blank line between
        // records.
        TextButton(onClick = {
            val text = lines.joinToString("\n\n") { "${formatTime(it.time)} ${it.title}\n${it.body}" }
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("调试日志", text))
            Toast.makeText(context, "已复制 ${lines.size} 条", Toast.LENGTH_SHORT).show()
        }) { Text("复制") }
        // Clears the logger's data; the list empties when the collected flows emit again.
        TextButton(onClick = { DebugLogger.clear() }) { Text("清空") }
    }
    // This message sits above the `LazyColumn`, which still composes with no items.
    if (lines.isEmpty()) Text("暂无日志", color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        items(lines) { line ->
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp)).background(Card).padding(10.dp)) {
                Text("${formatTime(line.time)}  ${line.title}", color = TextPrimary, fontSize = 13.sp)
                if (line.body.isNotEmpty()) Text(line.body, color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Creates a new formatter on each call. The pattern has no year and uses the device's default time
 * zone.
 */
private fun formatTime(time: Long): String = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(time))

@Composable
private fun ProblemCheck() {
    val context = LocalContext.current
    val repository = koinInject<ChatRepository>()
    val sharedUtils = koinInject<SharedUtils>()
    val appState = koinInject<AppStateHolder>()
    val progress by ProblemChecker.current.collectAsState()
    // A check counts as running once it has an id and until `finishedAt` is set. Before any check
    // the id is empty, so the button stays enabled.
    val running = progress.checkId.isNotEmpty() && progress.finishedAt == 0L
    // Statuses that no stage has are missing from the map, which is why each lookup below falls
    // back to 0.
    val counts = progress.stages.values.groupingBy { it.status }.eachCount()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Button(onClick = { ProblemChecker.start(context, repository, sharedUtils, appState) }, enabled = !running, modifier = Modifier.fillMaxWidth()) {
            Text(if (running) "检查中…" else "开始检查")
        }
        val summary = when {
            progress.checkId.isEmpty() -> "检查数据库、通讯录、提示词、模型、知识库、向量与备份共 ${ProblemChecker.stageLabels.size} 项，结果同时写入操作日志。"
            // Finished stages are the total minus those pending or running, so 10 stages with 3
            // pending and 1 running show "已完成 6/10".
            running -> "已完成 ${progress.stages.size - (counts[ProblemStageStatus.PENDING] ?: 0) - (counts[ProblemStageStatus.RUNNING] ?: 0)}/${progress.stages.size}"
            else -> "检查完成：成功 ${counts[ProblemStageStatus.SUCCESS] ?: 0}，失败 ${counts[ProblemStageStatus.FAILED] ?: 0}，" +
                "超时 ${counts[ProblemStageStatus.TIMEOUT] ?: 0}，未运行 ${counts[ProblemStageStatus.NOT_RUN] ?: 0}，放弃 ${counts[ProblemStageStatus.ABANDONED] ?: 0}"
        }
        Text(summary, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp))
        // Rows follow the order of `stageLabels`, and an id with no entry in `progress.stages` is
        // skipped.
        ProblemChecker.stageLabels.forEach { (id, label) -> progress.stages[id]?.let { StageRow(label, it) } }
    }
}

@Composable
private fun StageRow(label: String, stage: StageProgress) {
    // The `when` is used as an expression over the enum, so it must cover every status, and a new
    // status will not compile until it is mapped here.
    val (status, color) = when (stage.status) {
        ProblemStageStatus.PENDING -> "等待" to TextSecondary
        ProblemStageStatus.RUNNING -> "进行中" to TextSecondary
        ProblemStageStatus.SUCCESS -> "成功" to AccentGreen
        ProblemStageStatus.FAILED -> "失败" to ErrorRed
        ProblemStageStatus.TIMEOUT -> "超时" to AccentOrange
        ProblemStageStatus.ABANDONED -> "已放弃" to AccentOrange
        ProblemStageStatus.NOT_RUN -> "未运行" to TextSecondary
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row {
            Text(label, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Elapsed time appears only once the stage has a nonzero `finishedAt`.
            Text(if (stage.finishedAt > 0) "$status · ${stage.elapsedMs} ms" else status, color = color, fontSize = 13.sp)
        }
        if (stage.detail.isNotEmpty()) Text(stage.detail, color = TextSecondary, fontSize = 12.sp)
    }
}
