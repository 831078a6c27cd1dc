package com.obbevia.privatechat.ui.mahjong

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.game.mahjong.Player
import com.obbevia.privatechat.game.mahjong.SettlementResult
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.common.OperatorAvatarImage

private fun signed(value: Int) = if (value >= 0) "+$value" else "$value"

/**
 * 结算：本局经过、各家名次与点数（终局时还有龙门币输赢），每位对手借 [onLineGenerated] 说一句感想。
 * 没打完的对局可 "下一局"（[onNextRound]），打完的可 "再来一局"；都可 "返回大厅"。
 */
@Composable
fun SettlementScreen(
    result: SettlementResult,
    onReturnToSelect: () -> Unit,
    onRestart: () -> Unit,
    onNextRound: (() -> Unit)?,
    avatars: Map<String, String>,
    players: List<Player>,
    isFinalSettlement: Boolean,
    onLineGenerated: (
        player: Player, name: String, isWinner: Boolean, isDraw: Boolean, rank: Int, netGain: Int,
        summary: String, fallback: String, callback: (String) -> Unit
    ) -> Unit
) {
    val lines = remember { mutableStateMapOf<String, String>() }
    LaunchedEffect(result) {
        result.rankings.forEach { r ->
            val player = players.firstOrNull { it.name == r.name && !it.isHuman } ?: return@forEach
            val isWinner = r.name == result.winnerName
            val fallback = when {
                result.winnerName.isBlank() -> "这局就算平手吧。"
                isWinner -> "承让了。"
                else -> "下一局可不会让你。"
            }
            onLineGenerated(player, r.name, isWinner, result.winnerName.isBlank(), r.rank, r.netGain, result.summary, fallback) { lines[r.name] = it }
        }
    }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = if (isFinalSettlement) "终局结算" else "本局结算（${result.currentRound}/${result.maxRounds}）")
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(result.summary, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            result.rankings.forEach { r ->
                val player = players.firstOrNull { it.name == r.name }
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Box(Modifier.size(40.dp)) { OperatorAvatarImage(avatars[if (player?.isHuman == true) "user" else r.opId].orEmpty(), r.name) }
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(
                            "${r.rank}位 ${r.name} · ${r.finalPoints} 点 · ${signed(r.netGain)} 龙门币",
                            color = if (r.name == result.winnerName) Primary else TextPrimary, fontSize = 14.sp
                        )
                        Text("本局 ${signed(r.pointChange)} 点", color = TextSecondary, fontSize = 12.sp)
                        lines[r.name]?.let { Text("「$it」", color = TextSecondary, fontSize = 13.sp) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onReturnToSelect, modifier = Modifier.weight(1f)) { Text("返回大厅") }
            if (onNextRound != null) Button(onClick = onNextRound, modifier = Modifier.weight(1f)) { Text("下一局") }
            else Button(onClick = onRestart, modifier = Modifier.weight(1f)) { Text("再来一局") }
        }
    }
}
