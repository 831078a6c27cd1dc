/*
 * Classifies and searches poker hands by rank alone. detectCombo names the shape of a given card
 * list, and shapedCombos builds candidate hands of a requested shape and keeps those detectCombo
 * accepts. beatingCombos asks shapedCombos for the lead's shape plus bombs and a rocket, then
 * filters them with PokerCombo.beats. chooseBotPlay picks a play from these searches, and
 * botWantsLandlord scores a hand from its 2s, jokers and bombs.
 */
package com.obbevia.privatechat.ui.gameroom

import com.obbevia.privatechat.ui.gameroom.ComboType.BOMB
import com.obbevia.privatechat.ui.gameroom.ComboType.FOUR_TWO
import com.obbevia.privatechat.ui.gameroom.ComboType.PAIR
import com.obbevia.privatechat.ui.gameroom.ComboType.PAIR_STRAIGHT
import com.obbevia.privatechat.ui.gameroom.ComboType.PLANE
import com.obbevia.privatechat.ui.gameroom.ComboType.ROCKET
import com.obbevia.privatechat.ui.gameroom.ComboType.SINGLE
import com.obbevia.privatechat.ui.gameroom.ComboType.STRAIGHT
import com.obbevia.privatechat.ui.gameroom.ComboType.TRIPLE
import com.obbevia.privatechat.ui.gameroom.ComboType.TRIPLE_ONE
import com.obbevia.privatechat.ui.gameroom.ComboType.TRIPLE_PAIR

/**
 * 认出 [cards] 的牌型；不成牌型时为 null。
 * 两种玩法共有：单张、对子、三张、顺子（5 张起）、连对、飞机、炸弹；顺子、连对、飞机不含 2 和王。
 * 斗地主另有三带一、三带二（带一对）、四带二、王炸，连对 3 对起，飞机带同数的单张或对子；
 * 跑得快连对 2 对起，三张带任意两张（记作三带二），飞机每节带两张。
 */
fun detectCombo(cards: List<PokerCard>, mode: PokerMode): PokerCombo? {
    if (cards.isEmpty()) return null
    val sorted = cards.sortedWith(DetectComboRankComparator())
    val ranks = sorted.map { it.rank }
    val n = ranks.size
    val fast = mode == PokerMode.RUN_FAST
    // counts maps each rank to its number of copies, e.g. ranks 3,3,5 give {3=2, 5=1}.
    val counts = DetectComboRankGrouping(ranks).eachCount()
    val keys = counts.keys.sorted()
    fun of(type: ComboType, rank: Int) = PokerCombo(type, rank, sorted)
    // 点数相连，且最大不过 A。
    fun chain(rs: List<Int>) = rs.last() <= 14 && rs.zipWithNext().all { (a, b) -> b == a + 1 }
    // One distinct rank picks the type by card count: four 9s give BOMB, and five or more copies
    // give null.
    if (counts.size == 1) return listOf(SINGLE, PAIR, TRIPLE, BOMB).getOrNull(n - 1)?.let { of(it, ranks[0]) }
    // Applies only in landlord mode; in run-fast the two jokers pass through every later check and
    // give null.
    if (!fast && ranks == listOf(16, 17)) return of(ROCKET, 17)
    // chain also caps the top rank at 14, so 10 to A is a straight but J to 2 is not.
    if (n >= 5 && counts.values.all { it == 1 } && chain(keys)) return of(STRAIGHT, keys[0])
    // Run-fast allows two pairs (4 cards), while landlord needs three pairs (6 cards).
    if (n >= (if (fast) 4 else 6) && counts.values.all { it == 2 } && chain(keys)) return of(PAIR_STRAIGHT, keys[0])
    // 三张为主体：先试最长的一串连着的三张。
    val triples = keys.filter { counts.getValue(it) >= 3 }
    // Longer windows of triple ranks are tried first, so 333444 plus two singles is read as one
    // plane, not as a triple with kickers. A single triple may have any rank, even 2.
    for (k in triples.size downTo 1) for (core in triples.windowed(k)) {
        if (k > 1 && !chain(core)) continue
        // Wings are the cards left after taking three of each core rank; a fourth copy of a core
        // rank stays in the wings.
        val wings = ranks.toMutableList().apply { core.forEach { r -> repeat(3) { remove(r) } } }
        val wingCounts = DetectComboWingGrouping(wings).eachCount()
        val type = when {
            // A bare single triple gives null here because it was already matched as TRIPLE above.
            wings.isEmpty() -> if (k > 1) PLANE else null
            // Run-fast accepts any two cards per triple, whether singles or a pair.
            fast -> if (wings.size == 2 * k) (if (k > 1) PLANE else TRIPLE_PAIR) else null
            wings.size == k -> if (k > 1) PLANE else TRIPLE_ONE
            // Landlord pair wings need exactly k distinct ranks with two copies each, e.g. 555
            // with 88 is TRIPLE_PAIR, but 555 with 8 and 9 is not.
            wings.size == 2 * k && wingCounts.size == k && wingCounts.values.all { it == 2 } -> if (k > 1) PLANE else TRIPLE_PAIR
            else -> null
        }
        if (type != null) return of(type, core[0])
    }
    // Four-with-two is tried only after no triple reading fits. 7777 with 3 and 9 leaves rest 3,9
    // and gives FOUR_TWO of rank 7, and so does 7777 with two pairs.
    val four = keys.find { counts.getValue(it) == 4 }
    if (fast || four == null) return null
    val rest = ranks.filter { it != four }
    val restCounts = DetectComboKickerGrouping(rest).eachCount()
    return if (rest.size == 2 || (rest.size == 4 && restCounts.values.all { it == 2 })) of(FOUR_TWO, four) else null
}

/**
 * [hand] 里凑得出的一类牌：[width] 张同点数、连着 [length] 节，再带 [kickers] 组、每组 [kickerWidth] 张，
 * 带牌先挑不拆别的组、点数小的。每个起点至多一手，按点数从小到大。
 */
internal fun shapedCombos(
    hand: List<PokerCard>,
    mode: PokerMode,
    width: Int,
    length: Int,
    kickers: Int = 0,
    kickerWidth: Int = 1
): List<PokerCombo> {
    // byRank supplies the actual cards, while counts decides which ranks have enough copies.
    val byRank = hand.groupBy { it.rank }
    val counts = ShapedCombosRankGrouping(hand.map { it.rank }).eachCount()
    // Every start rank from 3 to 17 is tried; ranks past 17 have no count, so long cores near the
    // top yield null.
    return (3..17).mapNotNull { start ->
        val core = start until start + length
        if (core.any { (counts[it] ?: 0) < width }) return@mapNotNull null
        // Kicker ranks come from outside the core, fewest copies first, then lower rank. For hand
        // 555 8 99 with one single kicker, 8 is chosen before 9, giving 5558.
        val extra = counts.filter { (rank, count) -> rank !in core && count >= kickerWidth }.keys
            .sortedWith(compareBy({ counts[it] }, { it })).take(kickers)
            .flatMap { byRank.getValue(it).take(kickerWidth) }
        // Too few kicker ranks drops this start; otherwise detectCombo must accept the cards, or
        // mapNotNull drops the start as well.
        if (extra.size < kickers * kickerWidth) null
        else detectCombo(core.flatMap { byRank.getValue(it).take(width) } + extra, mode)
    }
}

/** [hand] 里能压过 [lead] 的每一手：同牌型同张数的更大牌，以及炸弹、王炸。 */
fun beatingCombos(hand: List<PokerCard>, lead: PokerCombo, mode: PokerMode): List<PokerCombo> {
    val n = lead.cards.size
    val fast = mode == PokerMode.RUN_FAST
    fun shaped(width: Int, length: Int, kickers: Int = 0, kickerWidth: Int = 1) =
        shapedCombos(hand, mode, width, length, kickers, kickerWidth)
    val same = when (lead.type) {
        // Same-rank leads search width n; a rocket lead also gets candidates here, but beats
        // rejects all of them.
        SINGLE, PAIR, TRIPLE, BOMB, ROCKET -> shaped(n, 1)
        TRIPLE_ONE -> shaped(3, 1, 1)
        // Landlord needs one pair as the kicker, while run-fast takes any two single kickers.
        TRIPLE_PAIR -> if (fast) shaped(3, 1, 2) else shaped(3, 1, 1, 2)
        STRAIGHT -> shaped(1, n)
        PAIR_STRAIGHT -> shaped(2, n / 2)
        PLANE -> {
            // k counts the triple ranks in the lead. For 333444 with 5 and 6, n is 8, k is 2 and
            // there are two wing cards, so the search is two triples with two single kickers; with
            // 55 and 66 instead, the kickers are pairs.
            val k = lead.cards.groupingBy { it.rank }.eachCount().count { it.value >= 3 }
            val wings = n - 3 * k
            if (wings == 0 || fast) shaped(3, k, wings) else shaped(3, k, k, wings / k)
        }
        // Six cards mean two single kickers, eight cards mean two pairs.
        FOUR_TWO -> shaped(4, 1, 2, (n - 4) / 2)
    }
    // Only the jokers are passed in, so this is non-null only when the hand holds both of them in
    // landlord mode.
    val rocket = detectCombo(hand.filter { it.rank >= 16 }, mode)?.takeIf { it.type == ROCKET }
    // distinct removes the duplicates that arise when the lead is itself a bomb.
    return (same + shaped(4, 1) + listOfNotNull(rocket)).distinct().filter { it.beats(lead) }
}

/**
 * 电脑的一手牌。领出（[lead] 为 null）时能一手出完就出完，否则出不拆组的最小一手（张数少的先、再比点数），
 * 只剩炸弹时才出炸弹；跟牌时出能压过的最小一手，炸弹留到最后。压不过时为 null（不出）。
 */
fun chooseBotPlay(hand: List<PokerCard>, lead: PokerCombo?, mode: PokerMode): PokerCombo? {
    if (lead != null) {
        // When following, the result is the first beating combo after sorting with the three
        // comparators, or null to pass.
        return beatingCombos(hand, lead, mode)
            .sortedWith(FindAiComboRankComparator(FindAiComboCardCountComparator(FindAiComboBombComparator())))
            .firstOrNull()
    }
    // When leading with a hand that is a single combo, the whole hand is played.
    detectCombo(hand, mode)?.let { return it }
    val counts = SmallestLeadRankGrouping(hand.map { it.rank }).eachCount()
    // Run-fast tries triples with two kickers; landlord tries triple-with-one, then bare triples
    // if there are none.
    val triples = if (mode == PokerMode.RUN_FAST) shapedCombos(hand, mode, 3, 1, 2)
    else shapedCombos(hand, mode, 3, 1, 1).ifEmpty { shapedCombos(hand, mode, 3, 1) }
    // The filter keeps a combo only if it uses every copy of its main rank, so with 777 in hand a
    // single 7 or a pair of 7s is dropped and the triple is kept; kicker cards are not checked. If
    // nothing is left, the first bomb is played, then a single of the hand's first card.
    return (shapedCombos(hand, mode, 1, 1) + shapedCombos(hand, mode, 2, 1) + triples)
        .filter { combo -> counts[combo.rank] == combo.cards.count { it.rank == combo.rank } }
        .sortedWith(SmallestLeadRankComparator(SmallestLeadCardCountComparator()))
        .firstOrNull() ?: shapedCombos(hand, mode, 4, 1).firstOrNull() ?: detectCombo(hand.take(1), mode)
}

/** 电脑叫不叫地主：2 算 1 分，王和炸弹各算 2 分，够 4 分就叫。 */
internal fun botWantsLandlord(hand: List<PokerCard>): Boolean =
    hand.count { it.rank == 15 } + 2 * hand.count { it.rank >= 16 } + 2 * shapedCombos(hand, PokerMode.LANDLORD, 4, 1).size >= 4
