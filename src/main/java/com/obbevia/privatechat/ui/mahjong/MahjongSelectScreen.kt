package com.obbevia.privatechat.ui.mahjong

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.game.mahjong.GameState
import com.obbevia.privatechat.game.mahjong.MahjongHistoryEntry
import com.obbevia.privatechat.game.mahjong.MatchMode
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.gameroom.operatorPicks
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary

/** 对局长度的名字。 */
internal val MatchMode.title: String
    get() = when (this) { MatchMode.QUICK -> "一局"; MatchMode.EAST -> "东风战"; MatchMode.HALF -> "半庄战" }

/**
 * 麻将大厅：有存档时可 "继续对局"；选满三位对手后开始新对局。参谋在其余干员里轮换（没有其余干员时由第一位对手兼任），
 * 下方列出最近的战绩。
 */
@Composable
fun MahjongSelectScreen(
    operators: List<Operator>,
    savedGame: GameState?,
    history: List<MahjongHistoryEntry>,
    onBack: () -> Unit,
    onStart: (opponents: List<Operator>, assistant: Operator, mode: MatchMode) -> Unit,
    onResume: (GameState) -> Unit
) {
    var picked by remember { mutableStateOf(listOf<Operator>()) }
    var mode by remember { mutableStateOf(MatchMode.QUICK) }
    var assistantTurn by remember { mutableIntStateOf(0) }
    val others = operators.filter { it !in picked }.ifEmpty { picked }
    val assistant = others.getOrNull(assistantTurn % others.size.coerceAtLeast(1))
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "麻将", onBack = onBack)
        if (savedGame != null) Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "未打完的对局：${savedGame.matchMode.title} ${savedGame.roundLabel}，对手 " +
                    savedGame.players.filter { !it.isHuman }.joinToString("、") { it.name },
                color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f)
            )
            Button(onClick = { onResume(savedGame) }) { Text("继续对局") }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MatchMode.entries.forEach { m -> FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(m.title) }) }
        }
        Text("选三位干员同桌（${picked.size}/3）", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp, 6.dp))
        LazyColumn(Modifier.weight(1f)) {
            operatorPicks(operators, picked) { picked = it.takeLast(3) }
            if (history.isNotEmpty()) item { Text("最近战绩", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp, 8.dp)) }
            items(history.take(10)) { h ->
                Text(
                    "第 ${h.humanRank} 位 ${if (h.humanNetGain >= 0) "+" else ""}${h.humanNetGain} 龙门币 · ${h.winType} · 对手 ${h.opponents.joinToString("、")}",
                    color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(16.dp, 2.dp)
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { assistantTurn++ }, enabled = assistant != null, modifier = Modifier.weight(1f)) {
                Text("参谋：${assistant?.name ?: "—"}", color = Primary)
            }
            Button(
                onClick = { assistant?.let { onStart(picked, it, mode) } },
                enabled = picked.size == 3 && assistant != null,
                modifier = Modifier.weight(1f).padding(start = 12.dp)
            ) { Text("开始对局") }
        }
    }
}
