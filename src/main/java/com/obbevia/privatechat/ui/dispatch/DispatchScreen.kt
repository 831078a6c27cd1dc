/*
 * Lets the user pick one of three fixed missions, one of three budgets and up to MAX_MEMBERS
 * operators, then starts a dispatch through the dispatch view model. When the callback reports no
 * error, it opens that dispatch's progress page. Running records, whether generating or active,
 * are listed at the top as clickable cards. The choices live in remembered local state. The coin
 * balance is read from settings on every recomposition and, together with the member count and the
 * starting flag, decides whether the start button is enabled. DispatchCard, dispatchTime and
 * DispatchOutcome are internal so the progress and history screens reuse them.
 */
package com.obbevia.privatechat.ui.dispatch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.DispatchRecord
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.MainViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 一种派遣任务：名称、时长（小时）与说明。 */
private data class DispatchMission(val type: String, val hours: Int, val desc: String)

/**
 * Each mission's type and hours are passed to startDispatch; the hours also appear in the radio
 * label.
 */
private val missions = listOf(
    DispatchMission("物资采购", 2, "去龙门外环采购补给，路线安全"),
    DispatchMission("情报侦察", 4, "潜入荒野据点，摸清周边势力的动向"),
    DispatchMission("遗迹勘探", 8, "深入古代遗迹，寻找源石技艺的线索"),
)
/**
 * The first entry is the default budget. Starting requires lmb to be at least the chosen amount.
 */
private val budgets = listOf(500, 1000, 2000)
/**
 * Enforced in the chip handler; taps beyond the cap do nothing.
 */
private const val MAX_MEMBERS = 4

/** 派遣：选任务、预算与干员后出发，开场写好即进入进度页；上方列出进行中的任务。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DispatchScreen(viewModel: MainViewModel, onBack: () -> Unit, onProgress: (String) -> Unit, onHistory: () -> Unit) {
    val operators by viewModel.operators.collectAsState()
    val records by viewModel.dispatchViewModel.dispatches.collectAsState(initial = emptyList())
    // The selections use plain remember, so they reset if the screen leaves composition.
    var mission by remember { mutableStateOf(missions.first()) }
    var budget by remember { mutableIntStateOf(budgets.first()) }
    // Holds operator ids in the order they were tapped, and that order is what startDispatch
    // receives.
    var picked by remember { mutableStateOf(listOf<String>()) }
    var starting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Read on every recomposition; a start or refund rewrites the records, which recomposes.
    val lmb = viewModel.settings.lmb

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "派遣", onBack = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("龙门币：$lmb", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onHistory) { Text("派遣记录") }
            }
            val running = records.filter { it.status == "generating" || it.status == "active" }
            if (running.isNotEmpty()) Label("进行中")
            // Each running card opens its own progress page by record id.
            running.forEach { DispatchCard(it, operators, onClick = { onProgress(it.id) }) }
            Label("选择任务")
            missions.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = mission == item, role = Role.RadioButton, onClick = { mission = item }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = mission == item, onClick = null)
                    Column(Modifier.padding(start = 12.dp, top = 6.dp, bottom = 6.dp)) {
                        Text("${item.type}（${item.hours}小时）", color = TextPrimary, fontSize = 14.sp)
                        Text(item.desc, color = TextSecondary, fontSize = 12.sp)
                    }
                }
            }
            Label("预算")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                budgets.forEach { FilterChip(selected = budget == it, onClick = { budget = it }, label = { Text("$it") }) }
            }
            Label("派遣干员（${picked.size}/$MAX_MEMBERS）")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tap toggles the operator: a picked id is removed, and an unpicked one is added
                // only while fewer than MAX_MEMBERS are picked. For example, with 4 picked, a
                // fifth tap leaves the list unchanged.
                operators.forEach { op ->
                    FilterChip(
                        selected = op.id in picked,
                        onClick = { picked = if (op.id in picked) picked - op.id else if (picked.size < MAX_MEMBERS) picked + op.id else picked },
                        label = { Text(op.name) }
                    )
                }
            }
            if (message.isNotEmpty()) Text(message, color = ErrorRed, fontSize = 13.sp)
        }
        // The button sits outside the scrolling column, so it stays pinned at the bottom.
        Button(
            onClick = {
                starting = true
                message = ""
                lateinit var id: String
                id = viewModel.dispatchViewModel.startDispatch(mission.type, mission.hours, budget, picked) { error ->
                    starting = false
                    // The callback reads id, which is assigned only when startDispatch returns, so
                    // the callback must not be invoked from inside that call. Either outcome
                    // clears starting; on error, the message appears in red at the end of the
                    // form.
                    if (error == null) onProgress(id) else message = "派遣失败：$error"
                }
            },
            enabled = picked.isNotEmpty() && !starting && lmb >= budget,
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            // The label shows the progress text from the tap until the callback arrives.
            Text(if (starting) "出发中…" else "出发（消耗 $budget 龙门币）")
        }
    }
}

/**
 * Small section heading with spacing above it.
 */
@Composable
private fun Label(text: String) {
    Text(text, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
}

/** 一条派遣的卡片：任务与状态、成员；[detail] 接在下面。 */
@Composable
internal fun DispatchCard(record: DispatchRecord, operators: List<Operator>, onClick: (() -> Unit)? = null, detail: @Composable () -> Unit = {}) {
    // Any status other than the three named ones shows as cancelled. Active shows progress over
    // totalSegments, for example "进行中 2/3".
    val status = when (record.status) {
        "generating" -> "出发准备中"
        "active" -> "进行中 ${record.progress}/${record.totalSegments}"
        "completed" -> "已完成"
        else -> "已取消"
    }
    // Clip and background come before the optional clickable, so the click ripple stays inside the
    // rounded card. Cards without onClick get no click handling at all.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(record.taskType, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text(status, color = Primary, fontSize = 13.sp)
        }
        // Member ids are split on commas and mapped to names. An id with no matching operator is
        // shown as the raw id; for example, "a,x" where only a is known shows a's name followed by
        // x.
        val members = record.operatorIds.split(",").joinToString("、") { id -> operators.find { it.id == id }?.name ?: id }
        Text("${dispatchTime(record.startTime)} 出发 · $members · 预算 ${record.budget}", color = TextSecondary, fontSize = 12.sp)
        detail()
    }
}

/** 派遣页上的时间，例如 "03-08 14:05"。 */
internal fun dispatchTime(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))

/** 已完成或已取消的派遣的结果：结局或取消说明、收益与带回的物品。 */
@Composable
internal fun DispatchOutcome(record: DispatchRecord) {
    // The result text shows for any status; net profit and items show only when the record is
    // completed.
    if (record.result.isNotEmpty()) Text(record.result, color = TextPrimary, fontSize = 14.sp)
    if (record.status == "completed") {
        // Negative values already carry a minus sign, so only non-negative ones get "+". For
        // example, 0 shows as +0 and -300 shows as -300.
        val sign = if (record.netProfit >= 0) "+" else ""
        Text("净收益 $sign${record.netProfit} 龙门币", color = Primary, fontSize = 13.sp)
        if (record.items.isNotEmpty()) Text("带回：${record.items}", color = TextSecondary, fontSize = 13.sp)
    }
}
