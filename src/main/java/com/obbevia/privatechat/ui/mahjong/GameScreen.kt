/*
 * Runs one mahjong hand on screen, with the human at a seat and three bot operators around them.
 * All rules live in Engine, which mutates the shared GameState in place, while this composable
 * only tracks UI state and schedules turns. Every step ends in changed(), which bumps tick. The
 * LaunchedEffect keyed on tick then picks the next action: it resolves a pending discard, draws
 * when a hand is short, waits for the human, or plays a bot move after a delay. Claim prompts,
 * riichi mode, table chat and the final settlement are kept in remembered state, and game-end
 * handling goes through end().
 */
package com.obbevia.privatechat.ui.mahjong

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
import com.obbevia.privatechat.game.mahjong.Engine
import com.obbevia.privatechat.game.mahjong.GameState
import com.obbevia.privatechat.game.mahjong.Meld
import com.obbevia.privatechat.game.mahjong.MeldType
import com.obbevia.privatechat.game.mahjong.Player
import com.obbevia.privatechat.game.mahjong.SettlementResult
import com.obbevia.privatechat.game.mahjong.Suit
import com.obbevia.privatechat.game.mahjong.Tile
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.AccentOrange
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.StrokeStrong
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/** 对手每一手前的停顿。 */
private const val BOT_DELAY_MS = 500L

/**
 * Tiles are shown by their labels separated by spaces; an empty list gives an empty string.
 */
private fun List<Tile>.labels() = joinToString(" ") { it.label }

private fun Meld.describe() = "${type.label}${tiles.labels()}"

/**
 * 麻将牌桌：玩家坐 0 号位与三位干员对手打一局。轮到玩家时点手牌打出，可自摸、立直、开杠；别家打出的牌能荣和或鸣牌时
 * 弹出选择（[MeldUI]）。每一步之后把对局交给 [onGameStateChange] 存档；局终时 "查看结算" 把结果交给 [onAnalyze]。
 * 对手在开局、鸣牌、立直与和了时、参谋 [assistantName] 在玩家听牌与和了时借 [getAITableTalk] 说一句话。
 */
@Composable
fun GameScreen(
    onBack: () -> Unit,
    onAnalyze: (SettlementResult) -> Unit,
    assistantName: String,
    assistantAvatarUri: String,
    avatarMap: Map<String, String>,
    gameState: GameState,
    onGameStateChange: (GameState) -> Unit,
    getAITableTalk: (
        player: String, event: String, tile: String, roundLabel: String, wallLeft: Int, shanten: Int,
        fallback: String, participants: List<String>, recentChat: String, callback: (String) -> Unit
    ) -> Unit
) {
    // The state object is mutated in place by Engine calls, so Compose cannot see those changes
    // itself. tick is the counter that forces recomposition and re-runs the turn effect.
    val state = gameState
    // Each increment re-launches the turn effect and cancels a run of it that is still delaying.
    var tick by remember { mutableIntStateOf(0) }
    var meldUI by remember { mutableStateOf<MeldUI?>(null) }
    // Set when the human passes on a discard so the same discard is not offered again; every
    // discard resets it.
    var declined by remember { mutableStateOf(false) }
    var riichiMode by remember { mutableStateOf(false) }
    // Ensures the assistant announces the player's tenpai only once for as long as this screen
    // stays composed.
    var tenpaiTold by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<SettlementResult?>(null) }
    // Only the last five messages are drawn and the last six are sent as context, but the list
    // itself keeps growing.
    val chat = remember { mutableStateListOf<ChatMsg>() }
    // The screen requires exactly one human player to find; if none is marked human, indexing with
    // -1 throws.
    val human = state.players.indexOfFirst { it.isHuman }
    val me = state.players[human]
    val names = state.players.map { it.name }
    // The human's avatar comes from avatarMap under "user", and each bot's avatar from its opId.
    // The assistant entry is added last, so if the assistant shares a player's name, its avatar
    // wins.
    val avatarByName = state.players.associate { it.name to (avatarMap[if (it.isHuman) "user" else it.opId] ?: "") } +
        (assistantName to assistantAvatarUri)

    // A blank speaker name silences the line, so an empty assistantName disables every assistant
    // remark.
    fun talk(speaker: String, event: String, tile: Tile?, fallback: String) {
        if (speaker.isBlank()) return
        // Up to the six latest messages are joined as "sender：text" lines and passed as context.
        // The reply arrives through the callback and is appended to the chat, possibly after later
        // events.
        val recent = chat.takeLast(6).joinToString("\n") { "${it.sender}：${it.text}" }
        getAITableTalk(speaker, event, tile?.label ?: "", state.roundLabel, state.wall.size, Engine.shanten(me.hand), fallback, names, recent) {
            chat += ChatMsg(speaker, it, isAssistant = speaker == assistantName)
        }
    }

    // The state is saved after every step but not once the hand is finished, so a finished game is
    // never written back through onGameStateChange.
    fun changed() {
        tick++
        if (!state.finished) onGameStateChange(state)
    }

    // The result is set and the prompt cleared before tick++, so the re-run effect sees a finished
    // state and the bottom bar switches to the settlement button. When no player's name matches
    // winnerName, nobody speaks.
    fun end(settlement: SettlementResult) {
        result = settlement
        meldUI = null
        chat += ChatMsg("系统", settlement.summary, isSystem = true)
        tick++
        val winner = state.players.firstOrNull { it.name == settlement.winnerName }
        when {
            winner == null -> Unit
            winner.isHuman -> talk(assistantName, "${me.name}${settlement.winType}和了", null, "漂亮的一手！")
            else -> talk(winner.name, "${settlement.winType}和了", null, "这把是我的了。")
        }
    }

    // Any discard clears declined, because a pass applies only to the discard that was passed.
    fun discard(idx: Int, tile: Tile, riichi: Boolean = false) {
        Engine.discard(state, idx, tile, riichi)
        declined = false
        if (riichi) talk(names[idx], "立直", tile, "立直！")
        // Tenpai is checked only after the human's own discard; a later check is skipped once
        // tenpaiTold is set.
        if (idx == human && !tenpaiTold && Engine.isTenpaiState(me.hand, me.melds)) {
            tenpaiTold = true
            talk(assistantName, "${me.name}听牌了", null, "听牌了，稳住。")
        }
        changed()
    }

    // 刚打出的牌：先看谁能荣和，再看对手鸣不鸣，最后问玩家。
    fun resolveDiscard(): DiscardResult {
        // With no pending discard there is nothing to resolve, and the turn simply moves on.
        val tile = state.lastDiscard ?: return DiscardResult.CONTINUE_NEXT
        val from = state.lastDiscardSeat
        // Seats in turn order after the discarder. For example, a discard from seat 2 is checked
        // at seats 3, 0 and then 1.
        val order = (1..3).map { (from + it) % 4 }
        // The first seat that can ron has priority. A bot wins at once; if the human comes first,
        // the loop stops, and bots later in the order get no ron until the human passes and this
        // runs again with declined set.
        for (i in order) if (Engine.canRon(state, i, tile) && !(i == human && declined)) {
            if (i != human) {
                end(Engine.win(state, i, from, assistantName))
                return DiscardResult.ROUND_ENDED
            }
            break
        }
        // declined blocks only the human's ron. Bots are still checked for ron above on the next
        // pass.
        val canRon = !declined && Engine.canRon(state, human, tile)
        // Bot pon, chi and kan calls are tried only when the human cannot ron, and the first bot
        // in turn order that wants a call takes it.
        if (!canRon) for (i in order) if (i != human) Engine.botCall(state, i, tile)?.let { (type, used) ->
            Engine.claim(state, i, type, used)
            talk(names[i], type.label, tile, "${type.label}！")
            return DiscardResult.AI_CLAIMED
        }
        // After a pass, the human gets no call options on this discard.
        val options = if (declined) emptyList() else Engine.callOptions(state, human, tile)
        // chiOptions stays null rather than an empty list when no chi is possible, and the seats
        // are turned into wind labels for the prompt text.
        if (canRon || options.isNotEmpty()) {
            val chi = options.filter { it.first == MeldType.CHI }.map { it.second }
            meldUI = MeldUI(
                canRon = canRon, canKan = options.any { it.first == MeldType.KAN }, canPon = options.any { it.first == MeldType.PON },
                canChi = chi.isNotEmpty(), chiOptions = chi.ifEmpty { null }, discardTile = tile, discardSeat = state.seatOf(from), actingSeat = state.seatOf(human)
            )
            // The effect now stops; it resumes only when a prompt button changes state and bumps
            // tick.
            return DiscardResult.WAIT_HUMAN_RESPONSE
        }
        // Nobody took the tile, so Engine is told to let play continue.
        Engine.passDiscard(state)
        return DiscardResult.CONTINUE_NEXT
    }

    LaunchedEffect(Unit) {
        // Runs once per composition. The greeting is given only when no player has discarded yet,
        // so a resumed hand does not repeat it, and it comes from the seat after the human.
        if (state.players.all { it.discards.isEmpty() }) talk(names[(human + 1) % 4], "开局", null, "请多指教。")
    }
    LaunchedEffect(tick) {
        // While a prompt is open or the hand is over, the effect does nothing, so no bot acts
        // during the human's decision.
        if (state.finished || meldUI != null) return@LaunchedEffect
        if (state.lastDiscard != null) {
            // Unless the human must now answer, changed() bumps tick again so the loop continues
            // with the next turn.
            if (resolveDiscard() != DiscardResult.WAIT_HUMAN_RESPONSE && !state.finished) changed()
            return@LaunchedEffect
        }
        val turn = state.currentTurn
        val player = state.players[turn]
        // A hand one tile short of a full set needs a draw. For example, 13 tiles gives 13 % 3 =
        // 1, so draw; 14 gives 2, so discard. After a pon, 10 tiles plus one meld still gives
        // remainder 1.
        if (player.hand.size % 3 == 1) {
            // An empty wall at draw time ends the hand as an exhaustive draw.
            if (state.wall.isEmpty()) return@LaunchedEffect end(Engine.exhaustiveDraw(state, assistantName))
            if (!player.isHuman) delay(BOT_DELAY_MS)
            Engine.draw(state)
            return@LaunchedEffect changed()
        }
        if (player.isHuman) {
            // 立直后摸到的牌不能和就自动打出。
            if (player.riichi && !Engine.canTsumo(player)) {
                delay(BOT_DELAY_MS)
                // The last tile is the one just drawn, which is the tile a riichi hand must give
                // up.
                discard(turn, player.hand.last())
            }
            return@LaunchedEffect
        }
        // Each bot move waits a short time, so the human can follow the play. A new tick during
        // the wait cancels the move.
        delay(BOT_DELAY_MS)
        // Exactly one of tsumo, kan or discard is acted on, checked in that order; a move with
        // none of them leaves the turn waiting.
        val move = Engine.botTurn(state, turn)
        when {
            move.tsumo -> end(Engine.win(state, turn, null, assistantName))
            move.kan != null -> {
                Engine.selfKan(state, turn, move.kan)
                talk(player.name, "开杠", move.kan, "杠！")
                changed()
            }
            move.discard != null -> discard(turn, move.discard, move.riichi)
        }
    }

    // Reading tick makes this value depend on the counter, so it is recomputed after each in-place
    // state change. Remainder 2 means the human holds a tile they still have to discard.
    val myTurn = tick.let { result == null && meldUI == null && state.lastDiscard == null && state.currentTurn == human && me.hand.size % 3 == 2 }
    // These are the tiles whose discard would allow riichi; the riichi button appears only when
    // the list is non-empty.
    val riichiTiles = if (myTurn) Engine.riichiDiscards(state, me) else emptyList()
    // Conditions are checked from the most to the least urgent: a finished hand first, then an
    // open claim prompt, then the human's own turn.
    val status = when {
        result != null -> "本局结束：${result?.winType}"
        meldUI != null -> "${meldUI?.discardSeat?.label}家打出 ${meldUI?.discardTile?.label}，要吗？"
        myTurn && me.riichi -> "立直中…"
        myTurn && riichiMode -> "选一张牌立直"
        myTurn -> "轮到你打牌"
        else -> "等待${names[state.currentTurn]}…"
    }
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "麻将 · ${state.roundLabel}", onBack = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp)) {
            Text(
                "本场 ${state.honba} · 立直棒 ${state.riichiSticks} · 牌山 ${state.wall.size} 张 · 宝牌指示 ${state.doraIndicators.labels()}",
                color = TextSecondary, fontSize = 12.sp
            )
            // The three opponents are listed in seat order after the human, and the human's own
            // panel comes last, below the chat.
            for (k in 1..3) {
                val i = (human + k) % 4
                SeatPanel(state.players[i], state.seatOf(i).label, avatarByName[names[i]].orEmpty(), state.currentTurn == i)
            }
            // System messages have no avatar and are drawn in orange. Assistant lines use the
            // primary colour.
            chat.takeLast(5).forEach { msg ->
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (!msg.isSystem) Box(Modifier.size(22.dp)) { OperatorAvatarImage(avatarByName[msg.sender].orEmpty(), msg.sender) }
                    Text(
                        if (msg.isSystem) msg.text else " ${msg.sender}：${msg.text}",
                        color = if (msg.isSystem) AccentOrange else if (msg.isAssistant) Primary else TextPrimary, fontSize = 13.sp
                    )
                }
            }
            SeatPanel(me, state.seatOf(human).label, avatarByName[me.name].orEmpty(), state.currentTurn == human)
        }
        Text(status, color = Primary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp))
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            // Taps are ignored outside the human's turn. In riichi mode only a listed riichi tile
            // can be discarded, and after riichi only the drawn tile can.
            me.hand.forEachIndexed { index, tile ->
                val drawn = myTurn && index == me.hand.lastIndex
                TileChip(tile, drawn) {
                    when {
                        !myTurn -> Unit
                        // Leaving riichi mode before discarding means a later tap cannot declare
                        // riichi a second time.
                        riichiMode -> if (tile in riichiTiles) { riichiMode = false; discard(human, tile, riichi = true) }
                        me.riichi -> if (drawn) discard(human, tile)
                        else -> discard(human, tile)
                    }
                }
            }
        }
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val prompt = meldUI
            val settled = result
            when {
                // Once a settlement exists, it replaces every other action.
                settled != null -> Button(onClick = { onAnalyze(settled) }) { Text("查看结算") }
                prompt != null -> {
                    // Ron wins off the seat that made the last discard.
                    if (prompt.canRon) Button(onClick = { end(Engine.win(state, human, state.lastDiscardSeat, assistantName)) }) { Text("荣和") }
                    // Pon takes two copies of the discarded tile from the hand, and kan three, to
                    // match the claimed tile.
                    if (prompt.canPon) Button(onClick = { meldUI = null; Engine.claim(state, human, MeldType.PON, List(2) { prompt.discardTile }); changed() }) { Text("碰") }
                    if (prompt.canKan) Button(onClick = { meldUI = null; Engine.claim(state, human, MeldType.KAN, List(3) { prompt.discardTile }); changed() }) { Text("杠") }
                    // Each possible chi gets its own button, labelled by the two hand tiles it
                    // uses.
                    prompt.chiOptions.orEmpty().forEach { used ->
                        Button(onClick = { meldUI = null; Engine.claim(state, human, MeldType.CHI, used); changed() }) { Text("吃 ${used.labels()}") }
                    }
                    // A pass sets declined and bumps tick, so the discard is resolved again
                    // without the human's options, which lets later bots ron or call.
                    OutlinedButton(onClick = { meldUI = null; declined = true; tick++ }) { Text("过") }
                }
                myTurn -> {
                    if (Engine.canTsumo(me)) Button(onClick = { end(Engine.win(state, human, null, assistantName)) }) { Text("自摸") }
                    if (riichiTiles.isNotEmpty()) OutlinedButton(onClick = { riichiMode = !riichiMode }) { Text(if (riichiMode) "取消立直" else "立直") }
                    // Closed or added kans are offered only while tiles remain in the wall.
                    if (state.wall.isNotEmpty()) Engine.selfKanOptions(me).forEach { t ->
                        OutlinedButton(onClick = { Engine.selfKan(state, human, t); changed() }) { Text("杠 ${t.label}") }
                    }
                }
            }
        }
    }
}

/** 一家的座位、点数、立直与否、副露和牌河；轮到的一家名字加粗。 */
@Composable
private fun SeatPanel(player: Player, seat: String, avatarUri: String, active: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Box(Modifier.size(36.dp)) { OperatorAvatarImage(avatarUri, player.name) }
        Column(Modifier.padding(start = 8.dp)) {
            // The seat whose turn it is shows its line in bold primary colour, and riichi is added
            // as an extra tag.
            Text(
                "$seat · ${player.name} · ${player.points} 点" + if (player.riichi) " · 立直" else "",
                color = if (active) Primary else TextPrimary, fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
            )
            if (player.melds.isNotEmpty()) Text("副露：" + player.melds.joinToString("　") { it.describe() }, color = TextSecondary, fontSize = 12.sp)
            // An empty discard river shows a dash instead of nothing.
            Text("河：" + player.discards.labels().ifEmpty { "—" }, color = TextSecondary, fontSize = 12.sp)
        }
    }
}

/** 手里的一张牌：万红、筒蓝、条绿、字牌黑；刚摸到的一张稍稍抬高。 */
@Composable
private fun TileChip(tile: Tile, lifted: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(5.dp)
    // The colour is chosen by suit, so every honour tile falls to the last branch.
    val color = when (tile.suit) {
        Suit.MAN -> Color(0xFFC62828)
        Suit.PIN -> Color(0xFF1565C0)
        Suit.SOU -> Color(0xFF2E7D32)
        else -> Color(0xFF212121)
    }
    // The offset moves only the drawn tile upward; its layout size is unchanged, so the row does
    // not reflow.
    Box(
        Modifier.padding(2.dp).offset(y = if (lifted) (-6).dp else 0.dp).size(width = 34.dp, height = 46.dp)
            .clip(shape).background(Color(0xFFFFFDF5)).border(1.dp, StrokeStrong, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(tile.label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
