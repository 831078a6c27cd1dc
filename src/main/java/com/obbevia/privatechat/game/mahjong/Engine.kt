/*
 * Rules for a four-seat mahjong round operate on a mutable GameState and Player objects. Shape
 * tests work on a 34-slot count array indexed by Tile.kind; isWinningHand, shanten and blocks
 * backtrack over it, removing tiles through without and restoring them afterwards. Turn flow is
 * driven by the caller: draw, then discard, then claim or passDiscard, with currentTurn,
 * lastDiscard and lastDiscardSeat carrying the hand-off between calls. A round ends through win or
 * exhaustiveDraw; both compute per-seat deltas and pass them to finish, which applies them, marks
 * the state finished and builds the ranking.
 */
package com.obbevia.privatechat.game.mahjong

/** 对手这一手：自摸、杠 [kan]，或打出 [discard]（[riichi] 时同时立直）。 */
data class BotMove(val tsumo: Boolean = false, val kan: Tile? = null, val discard: Tile? = null, val riichi: Boolean = false)

/**
 * 麻将规则：牌形判定（和牌、听牌、向听数）、摸打与鸣牌、和了与流局的点数结算，以及对手的出牌。
 * 立直麻将的简化规则：任何和牌形都能和（没有役时记 1 番），有振听，流局时不听牌的人罚符 3000 点。
 */
object Engine {
    /**
     * Each tile increments its kind's slot, e.g. three copies of one kind leave a 3 there.
     */
    fun counts(tiles: List<Tile>): IntArray = IntArray(34).also { c -> tiles.forEach { c[it.kind]++ } }

    /**
     * A run i, i+1, i+2 must stay inside one block of nine among kinds below 27, so positions 7
     * and 8 of a block cannot start a run.
     */
    private fun isRunStart(i: Int) = i < 27 && i % 9 <= 6

    /** 先从 [c] 里拿走 [kinds]，算 [block]，再放回去。 */
    private inline fun <T> IntArray.without(vararg kinds: Int, block: () -> T): T {
        kinds.forEach { this[it]-- }
        // The restore happens after block returns, so nested calls undo their removals in stack
        // order and leave the array as they found it.
        return block().also { kinds.forEach { this[it]++ } }
    }

    /** 和牌形：若干面子加一个雀头（副露的面子不在 [tiles] 里），或门前的七对子。 */
    fun isWinningHand(tiles: List<Tile>): Boolean {
        // Only sizes 2, 5, 8, 11 and 14 can win, because melds sit outside tiles and each set
        // takes three.
        if (tiles.size % 3 != 2) return false
        val c = counts(tiles)
        // Seven pairs need seven kinds with exactly two each; four of a kind does not count as two
        // pairs.
        if (tiles.size == 14 && c.count { it == 2 } == 7) return true
        // Tries each kind with at least two copies as the pair, then requires the rest to split
        // fully into sets.
        return (0 until 34).any { i -> c[i] >= 2 && c.without(i, i) { allSets(c, 0) } }
    }

    private fun allSets(c: IntArray, from: Int): Boolean {
        var i = from
        while (i < 34 && c[i] == 0) i++
        if (i == 34) return true
        // The lowest remaining kind must be in a triplet or start a run, so only these two
        // branches are tried. Recursion restarts at i because that kind may still have copies.
        if (c[i] >= 3 && c.without(i, i, i) { allSets(c, i) }) return true
        // Example: single copies at three consecutive run-start kinds take the run branch, leave
        // nothing, and return true.
        return isRunStart(i) && c[i + 1] > 0 && c[i + 2] > 0 && c.without(i, i + 1, i + 2) { allSets(c, i) }
    }

    /** 听的牌：加上哪一种牌就成和牌形。 */
    fun waits(hand: List<Tile>): List<Tile> = Tile.KINDS.filter { isWinningHand(hand + it) }

    /** 十三张（含副露）时是否听牌。 */
    fun isTenpaiState(hand: List<Tile>, melds: List<Meld>): Boolean =
        hand.size + melds.size * 3 == 13 && waits(hand).isNotEmpty()

    /** 向听数：0 为听牌，-1 为已成和牌形；取一般形与七对子的较小者。 */
    fun shanten(hand: List<Tile>): Int {
        val c = counts(hand)
        val sets = hand.size / 3
        // With n set slots, shanten is 2n minus (2 per set plus 1 per partial). For example, four
        // complete sets plus one loose tile give 2·4 − 8 = 0, which is tenpai.
        var best = 2 * sets - blocks(c, 0, 0, 0, sets)
        // Each candidate pair is removed and scored one lower, since a fixed head counts toward
        // the hand.
        for (i in 0 until 34) if (c[i] >= 2) best = minOf(best, c.without(i, i) { 2 * sets - 1 - blocks(c, 0, 0, 0, sets) })
        // Seven-pairs shanten is 6 minus the pair kinds, plus a penalty when fewer than seven
        // distinct kinds exist. For example, five pairs and three singles give 6 − 5 + 0 = 1.
        if (hand.size >= 13) best = minOf(best, 6 - c.count { it >= 2 } + maxOf(0, 7 - c.count { it > 0 }))
        return best
    }

    /** 面子记 2、搭子记 1，面子与搭子合计不超过 [n] 时的最大值。 */
    private fun blocks(c: IntArray, from: Int, m: Int, t: Int, n: Int): Int {
        var i = from
        while (i < 34 && c[i] == 0) i++
        if (i == 34 || m + t >= n) return 2 * m + t
        // Skipping kind i is the baseline; each later branch removes one shape starting at i and
        // recurses from i.
        var best = blocks(c, i + 1, m, t, n)
        if (c[i] >= 3) best = maxOf(best, c.without(i, i, i) { blocks(c, i, m + 1, t, n) })
        if (isRunStart(i) && c[i + 1] > 0 && c[i + 2] > 0) best = maxOf(best, c.without(i, i + 1, i + 2) { blocks(c, i, m + 1, t, n) })
        if (c[i] >= 2) best = maxOf(best, c.without(i, i) { blocks(c, i, m, t + 1, n) })
        // An adjacent partial needs i+1 in the same block of nine; the next line covers the
        // one-gap partial i, i+2.
        if (i < 27 && i % 9 <= 7 && c[i + 1] > 0) best = maxOf(best, c.without(i, i + 1) { blocks(c, i, m, t + 1, n) })
        if (isRunStart(i) && c[i + 2] > 0) best = maxOf(best, c.without(i, i + 2) { blocks(c, i, m, t + 1, n) })
        return best
    }

    // ── 摸打与鸣牌 ──

    /** 轮到的玩家从牌山摸一张，放在手牌最后。 */
    fun draw(state: GameState): Tile = state.wall.removeAt(0).also { state.players[state.currentTurn].hand += it }

    /** [idx] 打出 [tile]（[riichi] 时同时立直，交 1000 点立直棒）；这张牌等别家鸣牌或荣和。 */
    fun discard(state: GameState, idx: Int, tile: Tile, riichi: Boolean = false) {
        val player = state.players[idx]
        player.hand.remove(tile)
        // The hand is re-sorted only on discard, so a freshly drawn tile sits last until then;
        // botDiscard relies on this after riichi.
        player.hand.sortBy { it.kind }
        player.discards += tile
        if (riichi) {
            player.riichi = true
            // The 1000 points go into riichiSticks, which win pays out to the next winner.
            player.points -= 1000
            state.riichiSticks++
        }
        state.lastDiscard = tile
        state.lastDiscardSeat = idx
        // currentTurn stays on the discarder until claim or passDiscard moves it.
        state.currentTurn = idx
    }

    /** 没人要这张牌：轮到下家摸牌。 */
    fun passDiscard(state: GameState) {
        // The next seat follows the discarder, wrapping around, e.g. seat 3 passes to seat 0.
        state.currentTurn = (state.lastDiscardSeat + 1) % 4
        state.lastDiscard = null
    }

    fun canTsumo(player: Player): Boolean = isWinningHand(player.hand)

    /** 能否荣和 [tile]：成和牌形，且没有振听（自己打过所听的牌）。 */
    fun canRon(state: GameState, idx: Int, tile: Tile): Boolean {
        val player = state.players[idx]
        // If any waiting tile is already in the player's own discards, ron is refused even on a
        // different waiting tile; the discarder can never ron its own tile.
        return idx != state.lastDiscardSeat && isWinningHand(player.hand + tile) && waits(player.hand).none { it in player.discards }
    }

    /** [idx] 对刚打出的 [tile] 能做的鸣牌与各自用到的手牌：碰、明杠，上家打出时的吃。立直后与牌山摸完时不能鸣牌。 */
    fun callOptions(state: GameState, idx: Int, tile: Tile): List<Pair<MeldType, List<Tile>>> {
        val player = state.players[idx]
        // No calls are offered to the discarder, to a player in riichi, or once the wall is empty.
        if (player.riichi || state.wall.isEmpty() || idx == state.lastDiscardSeat) return emptyList()
        val same = player.hand.count { it == tile }
        val options = mutableListOf<Pair<MeldType, List<Tile>>>()
        if (same >= 2) options += MeldType.PON to List(2) { tile }
        // Three matching tiles offer both pon and open kan.
        if (same >= 3) options += MeldType.KAN to List(3) { tile }
        // Chi is offered only to the seat right after the discarder, e.g. a discard from seat 1
        // lets only seat 2 chi.
        if (idx == (state.lastDiscardSeat + 1) % 4 && !tile.isHonor) {
            // Run starts are chosen so the claimed rank fits in the run and the run stays within
            // ranks 1 to 9. For example, rank 3 tries starts 1, 2 and 3, and rank 8 tries 6 and 7.
            for (start in maxOf(1, tile.rank - 2)..minOf(7, tile.rank)) {
                val need = (start..start + 2).filter { it != tile.rank }.map { Tile(tile.suit, it) }
                // Checks presence, not counts; the two needed tiles differ from each other, so one
                // copy of each suffices.
                if (need.all { it in player.hand }) options += MeldType.CHI to need
            }
        }
        return options
    }

    /** [idx] 用手里的 [tiles] 鸣刚打出的牌；之后由 [idx] 打牌（明杠先摸岭上牌）。 */
    fun claim(state: GameState, idx: Int, type: MeldType, tiles: List<Tile>) {
        // Does nothing when no discard is pending.
        val tile = state.lastDiscard ?: return
        val from = state.lastDiscardSeat
        val player = state.players[idx]
        tiles.forEach { player.hand.remove(it) }
        // The claimed tile leaves the discarder's pond, so it no longer counts in furiten or
        // danger checks.
        state.players[from].discards.removeAt(state.players[from].discards.lastIndex)
        // The meld records the source seat through seatOf, and its tiles are sorted by kind.
        player.melds += Meld(type, (tiles + tile).sortedBy { it.kind }, state.seatOf(from))
        state.lastDiscard = null
        state.currentTurn = idx
        // An open kan draws a replacement right away, so the claimer still has a tile to discard.
        if (type == MeldType.KAN) drawReplacement(state, idx)
    }

    /** 轮到自己时能开的杠：手里四张的暗杠，或摸到碰过的牌的加杠。立直后不开杠。 */
    fun selfKanOptions(player: Player): List<Tile> = if (player.riichi) emptyList() else
        player.hand.distinct().filter { t -> player.hand.count { it == t } == 4 || player.melds.any { it.type == MeldType.PON && it.tiles[0] == t } }

    fun selfKan(state: GameState, idx: Int, tile: Tile) {
        val player = state.players[idx]
        // An added kan when a pon of this tile exists, otherwise a closed kan of four tiles from
        // the hand.
        val pon = player.melds.indexOfFirst { it.type == MeldType.PON && it.tiles[0] == tile }
        if (pon >= 0) {
            player.hand.remove(tile)
            // copy keeps the pon's recorded source while turning it into a KAN with the fourth
            // tile.
            player.melds[pon] = player.melds[pon].copy(type = MeldType.KAN, tiles = player.melds[pon].tiles + tile)
        } else {
            repeat(4) { player.hand.remove(tile) }
            // A closed kan is recorded with the player's own seat as its source.
            player.melds += Meld(MeldType.ANKAN, List(4) { tile }, state.seatOf(idx))
        }
        drawReplacement(state, idx)
    }

    /** 开杠后摸岭上牌、翻新的宝牌指示牌，再从牌山末尾补一张进王牌。 */
    private fun drawReplacement(state: GameState, idx: Int) {
        // The replacement tile comes from the end of deadWall.
        state.players[idx].hand += state.deadWall.removeAt(state.deadWall.lastIndex)
        // A new indicator is revealed, from the front of deadWall, only while more than one tile
        // remains there.
        if (state.deadWall.size > 1) state.doraIndicators += state.deadWall.removeAt(0)
        // Moving the last wall tile into deadWall refills it and shortens the live wall by one.
        if (state.wall.isNotEmpty()) state.deadWall += state.wall.removeAt(state.wall.lastIndex)
    }

    /** 门前听牌时立直可打的牌；不能立直时为空。 */
    fun riichiDiscards(state: GameState, player: Player): List<Tile> =
        if (player.riichi || player.melds.any { it.type != MeldType.ANKAN } || player.points < 1000 || state.wall.size < 4) emptyList()
        else player.hand.distinct().filter { shanten(player.hand - it) == 0 }

    // ── 对手 ──

    /** 对手 [idx] 轮到时的一手：能自摸就自摸；进攻型对手杠字牌；否则挑牌打，听牌时按进攻倾向立直。 */
    fun botTurn(state: GameState, idx: Int): BotMove {
        val player = state.players[idx]
        if (canTsumo(player)) return BotMove(tsumo = true)
        // Only bots with attack of at least 0.5 consider a kan, only on honor tiles and only while
        // the wall is non-empty; the first such option is taken.
        if (player.attack >= 0.5 && state.wall.isNotEmpty()) selfKanOptions(player).firstOrNull { it.isHonor }?.let { return BotMove(kan = it) }
        val tile = botDiscard(state, idx)
        // Declares riichi only when attack is at least 0.3 and the chosen discard is a riichi
        // discard, so a tenpai bot with attack 0.2 stays unannounced.
        val riichi = player.attack >= 0.3 && riichiDiscards(state, player).contains(tile)
        return BotMove(discard = tile, riichi = riichi)
    }

    /**
     * 挑要打的牌：立直后摸什么打什么；有人立直而自己离听牌还远（防守越强越早弃和）时打最安全的牌，
     * 否则打掉后向听数最小、进张最多的牌，同样时先打幺九。
     */
    fun botDiscard(state: GameState, idx: Int): Tile {
        val player = state.players[idx]
        // After riichi the last tile is the one just drawn, because draw appends and only discard
        // sorts.
        if (player.riichi) return player.hand.last()
        // Visible tiles are the dora indicators, every discard and meld, and the bot's own hand;
        // acceptance uses them to count copies still unseen.
        val seen = counts(state.doraIndicators + state.players.flatMap { it.discards + it.melds.flatMap { m -> m.tiles } } + player.hand)
        val options = player.hand.distinct().map { it to shanten(player.hand - it) }
        val best = options.minOf { it.second }
        val threats = state.players.filterIndexed { i, other -> i != idx && other.riichi }
        // The fold threshold is in shanten: defense above 0.66 gives 1, above 0.33 gives 2,
        // otherwise 9, and attack of at least 0.7 adds one. For example, defense 0.5 with attack
        // 0.8 gives 3.
        val foldAt = (if (player.defense > 0.66) 1 else if (player.defense > 0.33) 2 else 9) + (if (player.attack >= 0.7) 1 else 0)
        // When folding, the lowest danger wins, and ties go to the first distinct tile in hand
        // order.
        if (threats.isNotEmpty() && best >= foldAt) return options.minBy { (t, _) -> danger(t, threats, seen) }.first
        // Among discards that keep the minimal shanten, the most unseen acceptance wins; ties
        // prefer terminals and honors.
        return options.filter { it.second == best }.maxWith(
            compareBy<Pair<Tile, Int>>({ (t, s) -> acceptance(player.hand - t, s, seen) }, { (t, _) -> if (t.isTerminalOrHonor) 1 else 0 })
        ).first
    }

    /** 进张数：摸到后能降低向听数的牌还剩几张没见到。 */
    private fun acceptance(hand: List<Tile>, shanten: Int, seen: IntArray): Int =
        Tile.KINDS.filter { shanten(hand + it) < shanten }.sumOf { maxOf(0, 4 - seen[it.kind]) }

    /** 危险度：立直者都打过的牌最安全，其次是见得多的字牌、幺九，中张最危险。 */
    private fun danger(tile: Tile, threats: List<Player>, seen: IntArray): Int = when {
        // A tile every riichi player has discarded scores 0; otherwise the score depends only on
        // the tile itself.
        threats.all { tile in it.discards } -> 0
        // An honor with three or more copies seen scores 1, otherwise 2.
        tile.isHonor -> if (seen[tile.kind] >= 3) 1 else 2
        tile.rank == 1 || tile.rank == 9 -> 3
        // Ranks 4 to 6 score 5; ranks 2, 3, 7 and 8 fall to the else branch at 4.
        tile.rank in 4..6 -> 5
        else -> 4
    }

    /** 对手是否鸣这张牌：要能降低向听数，再按鸣牌倾向——"high" 都鸣，"low" 只碰三元牌，其余时鸣后一向听以内或碰役牌。 */
    fun botCall(state: GameState, idx: Int, tile: Tile): Pair<MeldType, List<Tile>>? {
        val player = state.players[idx]
        val now = shanten(player.hand)
        return callOptions(state, idx, tile).filter { it.first != MeldType.KAN }.firstOrNull { (type, used) ->
            val after = shanten(player.hand.toMutableList().apply { used.forEach { remove(it) } })
            // Valued means a dragon, or the wind tile whose rank is the bot's seat ordinal plus
            // one.
            val valued = tile.suit == Suit.DRAGON || tile == Tile(Suit.WIND, state.seatOf(idx).ordinal + 1)
            // The call must first lower shanten, e.g. from 2 to 1; only then does meldPref decide.
            // Kan options were already filtered out above.
            after < now && when (player.meldPref) {
                "high" -> true
                "low" -> type == MeldType.PON && tile.suit == Suit.DRAGON
                else -> after <= 1 || (type == MeldType.PON && valued)
            }
        }
    }

    // ── 结算 ──

    /** 和了的役与番数：任何和牌形都能和，没有别的役时记 1 番 "和了"；宝牌另计。 */
    fun yaku(state: GameState, idx: Int, tsumo: Boolean): List<Pair<String, Int>> {
        val player = state.players[idx]
        // Closed means every meld is an ANKAN, so a hand with no melds counts as closed.
        val closed = player.melds.all { it.type == MeldType.ANKAN }
        val all = player.hand + player.melds.flatMap { it.tiles }
        val c = counts(player.hand)
        val allCounts = counts(all)
        // Seven pairs is tested on the concealed hand only.
        val sevenPairs = player.hand.size == 14 && c.count { it == 2 } == 7
        val list = mutableListOf<Pair<String, Int>>()
        if (player.riichi) list += "立直" to 1
        if (tsumo && closed) list += "门前清自摸和" to 1
        if (all.none { it.isTerminalOrHonor }) list += "断幺九" to 1
        // Each listed kind held three or more times across hand and melds adds 1 han, labeled with
        // Tile.fromKind(k).label.
        for (k in listOf(31, 32, 33, 27, 27 + state.seatOf(idx).ordinal)) if (allCounts[k] >= 3) list += "役牌${Tile.fromKind(k).label}" to 1
        if (sevenPairs) list += "七对子" to 2
        else if (player.melds.none { it.type == MeldType.CHI } && c.all { it == 0 || it == 2 || it == 3 } && c.count { it == 2 } == 1) list += "对对和" to 2
        val suits = all.filter { !it.isHonor }.map { it.suit }.distinct()
        // Exactly one number suit across all tiles is needed. It is a half flush with honors and a
        // full flush without, and closed hands get one more han. An all-honor hand has no suits
        // and gets neither.
        if (suits.size == 1) list += if (all.any { it.isHonor }) "混一色" to (if (closed) 3 else 2) else "清一色" to (if (closed) 6 else 5)
        // The 1-han fallback is added before dora, so a hand whose only value is dora still lists
        // 和了.
        if (list.isEmpty()) list += "和了" to 1
        // Each indicator counts the copies of its doraAfter tile across hand and melds, e.g. two
        // indicators pointing at a tile held twice add 4.
        val dora = state.doraIndicators.sumOf { ind -> all.count { it == ind.doraAfter } }
        if (dora > 0) list += "宝牌" to dora
        return list
    }

    /** 按番数的点数：1 番 1000 起，5 番满贯 8000 … 13 番役满 32000；庄家 1.5 倍。 */
    fun handPoints(han: Int, dealer: Boolean): Int {
        val base = when {
            han >= 13 -> 32000
            han >= 11 -> 24000
            han >= 8 -> 16000
            han >= 6 -> 12000
            han == 5 -> 8000
            han == 4 -> 7700
            han == 3 -> 3900
            han == 2 -> 2000
            else -> 1000
        }
        // The dealer gets 1.5 times, rounded up to the hundred, e.g. 3 han: 3900 · 3 / 2 = 5850
        // becomes 5900.
        return if (dealer) roundUp(base * 3 / 2) else base
    }

    /**
     * Rounds up to the next multiple of 100, e.g. 1334 becomes 1400; exact multiples stay as they
     * are.
     */
    private fun roundUp(points: Int) = (points + 99) / 100 * 100

    /** [winner] 和了：[loser] 为放铳者时荣和刚打出的牌，为 null 时自摸（另三家分摊）；本场每场 300 点，立直棒归和了者。 */
    fun win(state: GameState, winner: Int, loser: Int?, assistantName: String): SettlementResult {
        val players = state.players
        val player = players[winner]
        val tile = state.lastDiscard
        // On ron the discard joins the winner's hand and leaves the loser's pond before yaku are
        // counted.
        if (loser != null && tile != null) {
            player.hand += tile
            players[loser].discards.removeAt(players[loser].discards.lastIndex)
        }
        val yaku = yaku(state, winner, loser == null)
        val han = yaku.sumOf { it.second }
        val points = handPoints(han, winner == state.dealerIdx)
        val deltas = IntArray(4)
        // On ron only the loser pays; on tsumo each of the three other seats pays.
        for (i in 0 until 4) if (i != winner && (loser == null || i == loser)) {
            // Tsumo example: 2000 points with honba 1 gives roundUp(666) = 700, plus 100, so each
            // pays 800. A ron loser pays points plus 300 per honba.
            val pay = if (loser == null) roundUp(points / 3) + 100 * state.honba else points + 300 * state.honba
            deltas[i] -= pay
            deltas[winner] += pay
        }
        // All riichi sticks go to the winner and the pot is emptied.
        deltas[winner] += state.riichiSticks * 1000
        state.riichiSticks = 0
        val how = if (loser == null) "自摸" else "荣和"
        val summary = "${player.name}$how${loser?.let { "（${players[it].name}放铳）" } ?: ""}：" +
            yaku.joinToString("、") { (name, h) -> "$name${h}番" } + "，共 $han 番 $points 点"
        return finish(state, deltas, player.name, loser?.let { players[it].name } ?: "", how, yaku.map { it.first }, han, summary, assistantName)
    }

    /** 牌山摸完的流局：听牌的人从不听牌的人那里分得 3000 点。 */
    fun exhaustiveDraw(state: GameState, assistantName: String): SettlementResult {
        val players = state.players
        // Tenpai needs 13 tiles, counting each meld as three.
        val tenpai = players.indices.filter { isTenpaiState(players[it].hand, players[it].melds) }
        // With nobody or everyone tenpai, no points move. One tenpai seat gets 3000 while the
        // three others pay 1000 each. Two tenpai seats get 1500 each from two payers of 1500.
        val deltas = IntArray(4) { i ->
            if (tenpai.size !in 1..3) 0 else if (i in tenpai) 3000 / tenpai.size else -3000 / (4 - tenpai.size)
        }
        val summary = "流局：" + if (tenpai.isEmpty()) "无人听牌" else "听牌的有 " + tenpai.joinToString("、") { players[it].name }
        return finish(state, deltas, "", "", "流局", emptyList(), 0, summary, assistantName)
    }

    private fun finish(
        state: GameState, deltas: IntArray, winnerName: String, loserName: String, winType: String,
        yaku: List<String>, han: Int, summary: String, assistantName: String
    ): SettlementResult {
        val players = state.players
        // Deltas are applied here; riichi deposits were already deducted back in discard.
        players.forEachIndexed { i, player -> player.points += deltas[i] }
        state.lastDiscard = null
        state.finished = true
        // Ranks by points, breaking ties by seat distance from the dealer. For example, with
        // dealer 2 and equal points, the order is seats 2, 3, 0, 1.
        val order = players.indices.sortedWith(compareByDescending<Int> { players[it].points }.thenBy { (it - state.dealerIdx).mod(4) })
        val rankings = order.mapIndexed { rank, i ->
            val player = players[i]
            // The last field is the change from START_POINTS in hundreds, e.g. 3400 points above
            // gives 34; integer division truncates toward zero.
            PlayerRanking(player.name, player.opId, rank + 1, player.points, deltas[i], (player.points - START_POINTS) / 100)
        }
        // userNetGain is the netGain of the ranking whose opId matches the human player, or 0 when
        // none matches.
        return SettlementResult(
            gameId = state.gameId, matchMode = state.matchMode, currentRound = state.round, maxRounds = state.maxRounds,
            rankings = rankings, winnerName = winnerName, loserName = loserName, winType = winType, yaku = yaku, han = han,
            summary = summary, participants = players.map { it.name },
            userNetGain = rankings.firstOrNull { it.opId == state.humanPlayer()?.opId }?.netGain ?: 0,
            assistantName = assistantName
        )
    }
}
