/*
 * Sorts combos by a previous comparator first and, only where it reports a tie, by card count
 * ascending. For example, with the bomb comparator before it, a combo of two cards precedes one of
 * five cards, yet a bomb still follows both.
 */
package com.obbevia.privatechat.ui.gameroom

internal class FindAiComboCardCountComparator(private val previousComparator: Comparator<PokerCombo>) : Comparator<PokerCombo> {

    /**
     * 比较两个组合包含的牌数，牌越多的排在越后面。
     *
     * @see ComboType
     *
     * @return 返回-1,0,1的值。
     */
    override fun compare(a: PokerCombo, b: PokerCombo) =
        when(val previousCompare = previousComparator.compare(a, b)){

            // 两个组合都不是炸弹，或者都是炸弹。
            // 对比牌数，牌越多，排在越后面。
            0 -> compareValues(
                a.cards.size,
                b.cards.size
            )

            // 两个组合有一个是炸弹。
            // 炸弹排最后。
            else -> previousCompare
        }
}
