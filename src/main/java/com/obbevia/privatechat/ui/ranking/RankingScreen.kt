/*
 * Ranks operators by how many messages they sent. A LaunchedEffect asks the message store for
 * per-sender counts whenever the time filter or the operator list changes, keeps only names found
 * in operators, and stores the result in counts. The list shows counts in the order the query
 * returns, numbering rows by position. Tapping a row passes the sender name to
 * onNavigateToChatOperator.
 */
package com.obbevia.privatechat.ui.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.data.SenderCount
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.viewmodel.MainViewModel

/** 干员排行：按发出的消息数排名，可只看近 7 天；点一行打开与该干员的私聊。 */
@Composable
fun RankingScreen(viewModel: MainViewModel, onBack: () -> Unit, onNavigateToChatOperator: (String) -> Unit) {
    // Collected as state, so a new operator list recomposes the screen and also restarts the
    // effect below.
    val operators = viewModel.operators.collectAsState().value
    var lastWeek by remember { mutableStateOf(false) }
    var counts by remember { mutableStateOf(emptyList<SenderCount>()) }
    // Keyed on both values. Toggling the filter or getting a new operator list cancels any running
    // query and starts a fresh one.
    LaunchedEffect(lastWeek, operators) {
        // Seven days in milliseconds: 7*24*60*60 = 604800 as Int, then times 1000L gives
        // 604,800,000 as Long. 0L means no lower bound, so every message counts.
        val since = if (lastWeek) System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L else 0L
        // Only names of known operators rank; group names and notices are left out.
        counts = viewModel.repository.messages.getMessageCountPerSender(since).filter { row -> operators.any { it.name == row.senderName } }
    }

    Column(Modifier.fillMaxSize().background(BG)) {
        GradientHeader(title = "干员排行", onBack = onBack)
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = !lastWeek, onClick = { lastWeek = false }, label = { Text("总榜") })
            FilterChip(selected = lastWeek, onClick = { lastWeek = true }, label = { Text("近7天") })
        }
        // Also shown before the first query finishes, because counts starts as an empty list.
        if (counts.isEmpty()) {
            Text("还没有聊天记录", color = TextTertiary, fontSize = 14.sp, modifier = Modifier.padding(32.dp))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by sender name, so each row keeps its identity when the order changes
            // between the two filters.
            itemsIndexed(counts, key = { _, row -> row.senderName }) { index, row ->
                val operator = operators.find { it.name == row.senderName }
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card)
                        .clickable { onNavigateToChatOperator(row.senderName) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // index is 0-based, so rank shows index + 1. The first three rows (index 0 to
                    // 2) use the accent color.
                    Text("${index + 1}", color = if (index < 3) Primary else TextSecondary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(32.dp))
                    Box(Modifier.size(40.dp)) { OperatorAvatarImage(operator?.avatarUri.orEmpty(), row.senderName) }
                    Text(row.senderName, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f).padding(start = 12.dp))
                    Text("${row.cnt} 条", color = TextSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}
