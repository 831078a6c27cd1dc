/*
 * Finds one dispatch by id in the collected record list. It shows the record's card with a
 * progress bar, the expected return time and member emotions from the operator-state map, followed
 * by the log text and the outcome. Everything is recomputed from the flows, so the page updates
 * whenever the view model rewrites the record. If the id is not in the list, only the header is
 * drawn.
 */
package com.obbevia.privatechat.ui.dispatch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.DispatchViewModel
import com.obbevia.privatechat.viewmodel.MainViewModel

/** 派遣进度：任务卡片、进度条与成员情绪，下面是开场与各段进展；结束后接着结局与收益。 */
@Composable
fun DispatchProgressScreen(viewModel: MainViewModel, dispatchId: String, onNavigateBack: () -> Unit) {
    val records by viewModel.dispatchViewModel.dispatches.collectAsState(initial = emptyList())
    val states by viewModel.dispatchViewModel.operatorStates.collectAsState()
    val operators by viewModel.operators.collectAsState()
    val record = records.find { it.id == dispatchId }

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "派遣进度", onBack = onNavigateBack)
        // Leaves only the header, for example before the flow's first emission or after the record
        // is gone from the list.
        if (record == null) return@Column
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            DispatchCard(record, operators) {
                // Progress is counted out of totalSegments + 1 steps. For example, with 3 segments
                // and progress 2 the bar is at 2/4 = 0.5; a completed record always shows 1.
                val done = if (record.status == "completed") 1f else record.progress / (record.totalSegments + 1f)
                LinearProgressIndicator(progress = { done }, modifier = Modifier.fillMaxWidth())
                if (record.status == "active") {
                    // The return time is the start time plus durationHours × HOUR_MS, shown only
                    // while the record is active.
                    val back = record.startTime + record.durationHours * DispatchViewModel.HOUR_MS
                    Text("预计 ${dispatchTime(back)} 归来", color = TextSecondary, fontSize = 12.sp)
                }
                // States are keyed by dispatch id; if there is no entry, the emotion line is left
                // out.
                states[dispatchId]?.let { list ->
                    Text(list.joinToString("　") { "${it.name}：${it.emotion}" }, color = TextSecondary, fontSize = 12.sp)
                }
            }
            // The waiting line appears only while the status is "generating"; the log text below
            // shows whenever logChain is not empty.
            if (record.status == "generating") Text("正在写开场…", color = TextSecondary, fontSize = 14.sp)
            if (record.logChain.isNotEmpty()) Text(record.logChain, color = TextPrimary, fontSize = 14.sp)
            DispatchOutcome(record)
        }
    }
}
