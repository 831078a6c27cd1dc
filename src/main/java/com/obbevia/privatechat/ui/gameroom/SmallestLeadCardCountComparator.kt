/*
 * Sorts combos by how many cards they hold, fewest first, ignoring type and rank.
 */
package com.obbevia.privatechat.ui.gameroom

internal class SmallestLeadCardCountComparator : Comparator<PokerCombo> {

    /**
     * 比较两个组合包含的牌数，牌越多的排在后面。
     *
     * @see ComboType
     *
     * @return 返回-1,0,1的值。
     */
    override fun compare(a: PokerCombo, b: PokerCombo) =
        compareValues(
            a.cards.size,    // 牌越多，排在越后面。
            b.cards.size
        )
}
