/*
 * Drives a PokerTable from Compose state: button clicks and a looping bot effect each produce a
 * new table. advance is the single place a play or pass is applied; it clears the selection,
 * triggers opponent lines and settles coins when the game ends. Bidding and new deals bypass
 * advance and set table directly. Opponent talk goes out through onGenerateTalk with a table
 * summary and the last six lines, and replies are appended to talk asynchronously.
 */
package com.obbevia.privatechat.ui.gameroom

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.AccentOrange
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.StrokeStrong
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/** 对手出牌前的停顿。 */
private const val BOT_DELAY_MS = 600L

/**
 * 牌桌：你和两位干员对手，叫地主（斗地主）、选牌出牌或不出，先出完的人赢；结束时按 [PokerTable.gainOf]
 * 把输赢交给 [onGainLmb]。对手在开局、出炸弹和终局时借 [onGenerateTalk] 说一句话。
 */
@Composable
fun SimplePokerGameScreen(
    mode: PokerMode,
    opponents: List<PokerOpponent>,
    playerNickname: String,
    playerAvatarUri: String,
    lmb: Int,
    onBack: () -> Unit,
    onGainLmb: (Int) -> Unit,
    onGenerateTalk: (
        characterName: String, gameName: String, messageType: String, tableInfo: String,
        recentConversation: String, fallback: String, callback: (String) -> Unit
    ) -> Unit
) {
    var table by remember { mutableStateOf(PokerTable.newGame(mode)) }
    // Bumped on each new game only to rerun the opening-line effect; a redeal after nobody bids
    // leaves it unchanged.
    var round by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf(setOf<PokerCard>()) }
    var notice by remember { mutableStateOf("") }
    // Starts from lmb and is then kept locally. It is remembered without a key, so a later lmb
    // value does not reset it.
    var balance by remember { mutableIntStateOf(lmb) }
    // Shared talk log: the last six lines go to the model as context, and the last four are shown.
    val talk = remember { mutableStateListOf<String>() }
    // Indexed by seat, so opponents must hold at least two entries.
    val names = listOf(playerNickname) + opponents.map { it.name }

    // Blank before a landlord exists, which covers the whole of RUN_FAST.
    fun role(seat: Int) = when {
        table.landlord < 0 -> ""
        seat == table.landlord -> "（地主）"
        else -> "（农民）"
    }

    // 对手 seat 就 type 说一句，模型没答上时说 fallback。
    fun say(seat: Int, type: String, fallback: String) {
        // Reads table when called. Because advance assigns the new table before calling say, the
        // summary already includes the move just made.
        val info = (0..2).joinToString("，") { "${names[it]}${role(it)}剩 ${table.hands[it].size} 张" } +
            (table.lastPlay?.let { "；上一手：${names[table.lastSeat]}出了${it.describe()}" } ?: "")
        // The reply arrives through the callback, possibly later, and is appended with the
        // speaker's name.
        onGenerateTalk(names[seat], mode.title, type, info, talk.takeLast(6).joinToString("\n"), fallback) {
            talk += "${names[seat]}：$it"
        }
    }

    fun advance(next: PokerTable) {
        // Captured before the swap: this is the seat that just moved.
        val seat = table.turn
        // A bomb is detected by the count rising, since play adds one per bomb or rocket.
        val bombed = next.bombs > table.bombs
        table = next
        selected = emptySet()
        notice = ""
        // If the player bombed, opponent 1 reacts; otherwise the bot that bombed speaks.
        if (bombed) if (seat == 0) say(1, "挨了炸弹", "好狠的炸弹……") else say(seat, "出炸弹", "炸弹！接好了。")
        if (next.over) {
            // Reached once per finished game, since no further move is made from an over table.
            // The same gain is added to balance and reported.
            val gain = next.gainOf(0)
            balance += gain
            onGainLmb(gain)
            // In LANDLORD both farmers share a sign, so a farmers' win gives each of them a
            // winning line.
            for (s in 1..2) if (next.gainOf(s) > 0) say(s, "获胜", "承让了。") else say(s, "落败", "这局算你厉害。")
        }
    }

    // Runs on first composition and again after each 再来一局.
    LaunchedEffect(round) { say(1, "开局", "来吧，这局我可不会手下留情。") }
    LaunchedEffect(table) {
        // Each bot move changes table, which restarts this effect for the next seat. The loop
        // stops at the player's turn, while bidding, or at game end. A table change during the
        // delay cancels the pending move.
        if (!table.over && !table.bidding && table.turn != 0) {
            delay(BOT_DELAY_MS)
            advance(table.botMove())
        }
    }

    // Order matters: over is checked before bidding, and a lead (toBeat null) is told apart from
    // following.
    val status = when {
        table.over -> table.gainOf(0).let { gain ->
            "${names[table.winner]}出完了手牌。" + if (gain > 0) "你赢了，获得 $gain 龙门币" else "你输了，失去 ${-gain} 龙门币"
        }
        table.bidding -> "要叫地主吗？"
        table.turn != 0 -> "等待${names[table.turn]}出牌…"
        table.toBeat == null -> "轮到你出牌"
        else -> "轮到你跟牌"
    }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = mode.title, onBack = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 8.dp)) {
            // Shows 1 shl bombs, the same multiplier gainOf uses; two bombs show ×4.
            Text("龙门币 $balance · 倍数 ×${1 shl table.bombs}", color = TextSecondary, fontSize = 12.sp)
            if (mode == PokerMode.LANDLORD) {
                // The bottom cards stay hidden until someone calls.
                val bottom = if (table.bidding) "？ ？ ？" else table.bottom.joinToString(" ") { it.label }
                Text("底牌：$bottom", color = TextSecondary, fontSize = 12.sp)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                for (seat in 1..2) Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(40.dp)) { OperatorAvatarImage(opponents[seat - 1].avatarUri, names[seat]) }
                    Text(names[seat] + role(seat), color = TextPrimary, fontSize = 13.sp)
                    Text("剩 ${table.hands[seat].size} 张", color = TextSecondary, fontSize = 12.sp)
                    Text(table.actions[seat], color = AccentOrange, fontSize = 12.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(32.dp)) { OperatorAvatarImage(playerAvatarUri, playerNickname) }
                Text("  $playerNickname${role(0)}  ${table.actions[0]}", color = TextPrimary, fontSize = 13.sp)
            }
            Text(status, color = Primary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))
            talk.takeLast(4).forEach { Text(it, color = TextPrimary, fontSize = 13.sp) }
        }
        if (notice.isNotBlank()) Text(notice, color = ErrorRed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp))
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            table.hands[0].forEach { card ->
                val on = card in selected
                // Tapping toggles the card in selected; advance clears the set after any move.
                CardChip(card, on) { selected = if (on) selected - card else selected + card }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // No buttons appear while a bot is to move.
            when {
                table.over -> {
                    OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) { Text("离开") }
                    Button(onClick = { table = PokerTable.newGame(mode); round++ }, modifier = Modifier.weight(1f)) { Text("再来一局") }
                }
                table.bidding -> {
                    OutlinedButton(
                        onClick = { table = table.passBid().also { notice = if (it.bidding) "没人叫地主，重新发牌" else "" } },
                        modifier = Modifier.weight(1f)
                    ) { Text("不叫") }
                    Button(onClick = { table = table.call(0) }, modifier = Modifier.weight(1f)) { Text("叫地主") }
                }
                table.turn == 0 -> {
                    // Disabled on a lead, where pass returns null.
                    OutlinedButton(onClick = { table.pass()?.let(::advance) }, modifier = Modifier.weight(1f), enabled = table.toBeat != null) {
                        Text("不出")
                    }
                    Button(
                        onClick = { table.play(selected.toList())?.let(::advance) ?: run { notice = "这手牌不成牌型，或压不过上家" } },
                        modifier = Modifier.weight(1f),
                        enabled = selected.isNotEmpty()
                    ) { Text("出牌") }
                }
            }
        }
    }
}

/** 手里的一张牌；选中的抬高一点、换成琥珀底色。 */
@Composable
private fun CardChip(card: PokerCard, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    Box(
        Modifier.padding(2.dp).offset(y = if (selected) (-6).dp else 0.dp).size(width = 38.dp, height = 52.dp)
            .clip(shape).background(if (selected) Color(0xFFFFE082) else Color.White)
            .border(1.dp, if (selected) Primary else StrokeStrong, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(card.label, color = if (card.isRed) Color(0xFFC62828) else Color(0xFF212121), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
