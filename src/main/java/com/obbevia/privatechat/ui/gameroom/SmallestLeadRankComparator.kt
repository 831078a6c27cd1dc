/*
 * Breaks ties left by a previous combo comparator by comparing rank, ascending; a nonzero earlier
 * result is returned as is.
 */
package com.obbevia.privatechat.ui.gameroom

internal class SmallestLeadRankComparator(private val previousComparator: Comparator<PokerCombo>) : Comparator<PokerCombo> {

    /**
     * 比较两个组合包含的牌的等级，牌的等级越高，该组合排在越后面。
     *
     * @see ComboType
     *
     * @return 返回-1,0,1的值。
     */
    override fun compare(a: PokerCombo, b: PokerCombo) =
        when(val previousCompare = previousComparator.compare(a, b)){
            // Reached only on a tie, such as two combos of equal size under the card-count
            // comparator; then the lower rank sorts first.
            0 -> compareValues(
                a.rank,  // 牌的等级越高，该组合排在越后面。
                b.rank
            )

            else -> previousCompare
        }
}
