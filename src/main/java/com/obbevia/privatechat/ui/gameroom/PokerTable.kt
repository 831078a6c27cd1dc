/*
 * Holds one hand of a three-seat card game as an immutable value. Every move returns a new table,
 * or null when the move is refused, and the caller swaps the result in. A play records its combo
 * and seat, while a pass only advances turn. When turn comes back to lastSeat, toBeat becomes null
 * and that seat leads.
 */
package com.obbevia.privatechat.ui.gameroom

import kotlin.random.Random

/**
 * 一局牌（不可变，每一步得到新的一份）。座位 0 是玩家，1、2 是两位对手，按 0→1→2 轮流出牌。
 * [landlord]：地主的座位，斗地主叫地主前与跑得快里为 -1。[lastPlay] 是本轮最大的一手，出自 [lastSeat]；
 * 另两家都不要、又轮到 [lastSeat] 时由他重新领出。[actions]：各家最近一次出的牌或“不出”。
 * [bombs]：打出的炸弹（含王炸）数，每个让输赢翻一倍。[winner]：先出完的座位，未结束时为 -1。
 */
data class PokerTable(
    val mode: PokerMode,
    val hands: List<List<PokerCard>>,
    val bottom: List<PokerCard> = emptyList(),
    val landlord: Int = -1,
    val turn: Int = 0,
    val lastPlay: PokerCombo? = null,
    val lastSeat: Int = -1,
    val actions: List<String> = List(3) { "" },
    val bombs: Int = 0,
    val winner: Int = -1
) {
    /** 斗地主还在叫地主。 */
    val bidding: Boolean get() = mode == PokerMode.LANDLORD && landlord < 0

    val over: Boolean get() = winner >= 0

    /** 该出牌的人要压的牌；他领出时为 null。 */
    val toBeat: PokerCombo? get() = lastPlay.takeIf { lastSeat != turn }

    // Wraps after seat 2, so 2 → 0.
    private val next: Int get() = (turn + 1) % 3

    /** [seat] 当地主：拿走底牌，先出。 */
    fun call(seat: Int): PokerTable =
        copy(landlord = seat, turn = seat, hands = hands.with(seat, sortHand(hands[seat] + bottom)))

    /** 玩家不叫：两位对手依次决定，都不叫时重新发牌。 */
    fun passBid(random: Random = Random.Default): PokerTable =
        (1..2).firstOrNull { botWantsLandlord(hands[it]) }?.let(::call) ?: newGame(mode, random)

    /** 该出牌的人打出 [cards]；不成牌型或压不过上家时为 null。 */
    fun play(cards: List<PokerCard>): PokerTable? {
        val combo = detectCombo(cards, mode) ?: return null
        // Comparing with false lets a lead, where toBeat is null, accept any combo; only a combo
        // that fails beats is refused.
        if (toBeat?.let(combo::beats) == false) return null
        val left = hands[turn] - cards.toSet()
        val bomb = combo.type == ComboType.BOMB || combo.type == ComboType.ROCKET
        // Setting lastSeat to the mover is what gives that seat a fresh lead after the other two
        // pass.
        return copy(
            hands = hands.with(turn, left), turn = next, lastPlay = combo, lastSeat = turn,
            actions = actions.with(turn, combo.describe()), bombs = bombs + if (bomb) 1 else 0,
            winner = if (left.isEmpty()) turn else -1
        )
    }

    /** 该出牌的人不出；领出时不能不出，为 null。 */
    fun pass(): PokerTable? = if (toBeat == null) null else copy(turn = next, actions = actions.with(turn, "不出"))

    /** 由电脑替该出牌的人出一手；斗地主里农民不压队友的牌。 */
    fun botMove(): PokerTable {
        // With toBeat set, this is true only when a farmer faces the other farmer's play. It is
        // always false in RUN_FAST, where landlord stays -1.
        val partner = landlord >= 0 && turn != landlord && lastSeat != landlord
        val combo = if (partner && toBeat != null) null else chooseBotPlay(hands[turn], toBeat, mode)
        // A refused play falls back to passing. When leading, pass is also null, so this errors.
        return combo?.let { play(it.cards) } ?: pass() ?: error("领出时必须出牌")
    }

    /**
     * 结束后 [seat] 的输赢（龙门币，输为负）。斗地主底注 100：地主赢得或赔出两家各一份，农民同输同赢；
     * 跑得快按剩牌算，每张 10，先出完的人收下两家的份。每个炸弹翻一倍。
     */
    fun gainOf(seat: Int): Int {
        // Each bomb doubles the stake: two bombs give unit 4.
        val unit = 1 shl bombs
        return when {
            // Zero-sum: with one bomb and the landlord winning, the landlord gets +400 and each
            // farmer -200.
            mode == PokerMode.LANDLORD -> 100 * unit * (if (seat == landlord) 2 else -1) * (if (winner == landlord) 1 else -1)
            // The winner's hand is empty, so this sums the others: with 5 and 3 cards left and no
            // bomb, the winner gets +80 against -50 and -30.
            seat == winner -> hands.sumOf { it.size } * 10 * unit
            else -> -hands[seat].size * 10 * unit
        }
    }

    companion object {
        /**
         * 洗牌发牌：斗地主 54 张，每家 17 张，留 3 张底牌；跑得快去掉大小王、三张 2（留 ♠2）和 ♠A，
         * 48 张每家 16 张，拿 ♥3 的人先出。
         */
        fun newGame(mode: PokerMode, random: Random = Random.Default): PokerTable {
            val suited = (3..15).flatMap { rank -> (0..3).map { PokerCard(rank, it) } }
            val deck = when (mode) {
                PokerMode.LANDLORD -> suited + PokerCard(16, 4) + PokerCard(17, 4)
                PokerMode.RUN_FAST -> suited.filterNot { (it.rank == 15 && it.suit != 3) || (it.rank == 14 && it.suit == 3) }
            }.shuffled(random)
            val size = if (mode == PokerMode.LANDLORD) 17 else 16
            val hands = (0 until 3).map { sortHand(deck.subList(it * size, (it + 1) * size)) }
            val first = if (mode == PokerMode.RUN_FAST) hands.indexOfFirst { PokerCard(3, 2) in it } else 0
            // Dropping 51 of 54 leaves 3 bottom cards in LANDLORD; RUN_FAST deals all 48 and
            // leaves none.
            return PokerTable(mode, hands, bottom = deck.drop(3 * size), turn = first)
        }
    }
}

/** 手牌按点数、再按花色从小到大排。 */
internal fun sortHand(cards: List<PokerCard>): List<PokerCard> = cards.sortedWith(NewGameSuitComparator(NewGameRankComparator()))

/**
 * Copies the list with one index replaced.
 */
private fun <T> List<T>.with(index: Int, value: T): List<T> = mapIndexed { i, old -> if (i == index) value else old }
