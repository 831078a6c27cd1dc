/*
 * Collects every dispatch record and the operator list, then keeps only records whose status is
 * "completed" or "cancelled". It sorts them by endTime, newest first, and shows each as a
 * DispatchCard with DispatchOutcome as its detail.
 */
package com.obbevia.privatechat.ui.dispatch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel

/** 派遣记录：已完成与已取消的任务，最近结束的在前，各带结局与收益。 */
@Composable
fun DispatchHistoryScreen(viewModel: MainViewModel, onNavigateBack: () -> Unit) {
    // initial = emptyList() lets the first frame draw before the flow emits, so the empty hint may
    // show briefly.
    val records by viewModel.dispatchViewModel.dispatches.collectAsState(initial = emptyList())
    val operators by viewModel.operators.collectAsState()
    // Generating and active records are left out. The filter and sort run again on every
    // recomposition.
    val finished = records.filter { it.status == "completed" || it.status == "cancelled" }.sortedByDescending { it.endTime }

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "派遣记录", onBack = onNavigateBack)
        if (finished.isEmpty()) Text("暂无派遣记录", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(32.dp))
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying rows by record id keeps each row's state attached to its record when the list
            // changes.
            items(finished, key = { it.id }) { record ->
                DispatchCard(record, operators) { DispatchOutcome(record) }
            }
        }
    }
}
