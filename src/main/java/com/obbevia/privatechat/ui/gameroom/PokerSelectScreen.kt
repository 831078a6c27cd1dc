/*
 * Lets the user choose exactly two operators as opponents for a poker mode. The picked list lives
 * in this screen's state, in pick order. operatorPicks renders one row per operator and reports
 * the toggled list, and the screen keeps only the last two entries. Start maps the two picks to
 * serializable PokerOpponent values.
 */
package com.obbevia.privatechat.ui.gameroom

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary

/** 选对手：从干员里挑两位同桌，选满两位后开始；再选第三位时替下最早选的那位。 */
@Composable
fun PokerSelectScreen(
    mode: PokerMode,
    onBack: () -> Unit,
    onStartGame: (List<PokerOpponent>) -> Unit,
    operators: List<Operator>
) {
    // Order matters here: the oldest pick is the first one dropped.
    var picked by remember { mutableStateOf(listOf<Operator>()) }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "${mode.title} · 选择对手", onBack = onBack)
        // The counter reads picked.size, which takeLast keeps at 2 or less.
        Text("选两位干员同桌（${picked.size}/2）", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp, 10.dp))
        // takeLast(2) turns a third pick into a swap: picking A, B, then C leaves B, C.
        LazyColumn(Modifier.weight(1f)) { operatorPicks(operators, picked) { picked = it.takeLast(2) } }
        // Enabled only with two picks; each one is copied into a PokerOpponent with its id, name
        // and avatar.
        Button(
            onClick = { onStartGame(picked.map { PokerOpponent(it.id, it.name, it.avatarUri) }) },
            enabled = picked.size == 2,
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) { Text("开始游戏") }
    }
}

/** 可勾选的干员各行（头像、名字与称号）；点一行把勾选后的名单交给 [onPick]。没有干员时显示 "暂无干员"。 */
internal fun LazyListScope.operatorPicks(operators: List<Operator>, picked: List<Operator>, onPick: (List<Operator>) -> Unit) {
    // With no operators the placeholder is the only row, since items then adds nothing.
    if (operators.isEmpty()) item { Text("暂无干员", color = TextSecondary, modifier = Modifier.padding(16.dp)) }
    items(operators, key = { it.id }) { op ->
        val checked = op in picked
        Row(
            Modifier.fillMaxWidth()
                .clickable { onPick(if (checked) picked - op else picked + op) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(40.dp)) { OperatorAvatarImage(op.avatarUri, op.name) }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(op.name, color = TextPrimary, fontSize = 15.sp)
                // The title line is shown only when it is non-blank.
                if (op.title.isNotBlank()) Text(op.title, color = TextSecondary, fontSize = 12.sp)
            }
            // A null onCheckedChange makes the checkbox display-only, so taps on it reach the
            // row's click handler.
            Checkbox(checked = checked, onCheckedChange = null)
        }
    }
}
