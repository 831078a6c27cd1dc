/*
 * Compares combo rank, ascending, only when the previous comparator returns zero, and passes any
 * nonzero result from it through unchanged. Placed after a card-count comparator, it orders combos
 * of equal size from low rank to high.
 */
package com.obbevia.privatechat.ui.gameroom

internal class FindAiComboRankComparator(private val previousComparator: Comparator<PokerCombo>) : Comparator<PokerCombo> {

    /**
     * 比较两个组合包含的牌的等级，牌的等级越高，该组合排在越后面。
     *
     * @see ComboType
     *
     * @return 返回-1,0,1的值。
     */
    override fun compare(a: PokerCombo, b: PokerCombo) =
        when(val previousCompare = previousComparator.compare(a, b)){

            // 前面的比较结果相同。
            0 -> compareValues(
                a.rank,  // 牌的等级越高，该组合排在越后面。
                b.rank
            )

            // 前面的比较结果不相同。
            // 直接返回前面的比较结果。
            else -> previousCompare
        }
}
