/*
 * Refines a previous card comparator by breaking its ties on suit, ascending. Wrapped around a
 * rank comparator, it sorts by rank and then, among cards of the same rank, by suit.
 */
package com.obbevia.privatechat.ui.gameroom

internal class NewGameSuitComparator(private val previousComparator: Comparator<PokerCard>) : Comparator<PokerCard> {

    /**
     * 先按前一个比较器比较，结果相同时再比较两张牌的花色。
     *
     * @return 返回负数、零或正数。
     */
    override fun compare(a: PokerCard, b: PokerCard) =
        when(val previousCompare = previousComparator.compare(a, b)) {

            // 等级相同，按花色从小到大排序。
            0 -> compareValues(a.suit, b.suit)

            // 对于等级不同的牌，直接返回比较结果。
            else -> previousCompare
        }
}
