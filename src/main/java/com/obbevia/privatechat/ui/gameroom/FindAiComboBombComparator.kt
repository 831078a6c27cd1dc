/*
 * Sorts poker combos so bombs come last; any two bombs, or any two non-bombs, compare as equal.
 */
package com.obbevia.privatechat.ui.gameroom

internal class FindAiComboBombComparator : Comparator<PokerCombo> {

    /**
     * 比较两个组合的类型，炸弹会排在最后。
     *
     * @see ComboType
     *
     * @return 返回-1,0,1的值。
     */
    override fun compare(a: PokerCombo, b: PokerCombo) =
        compareValues(
            if(a.type== ComboType.BOMB) 1 else 0,
            if(b.type== ComboType.BOMB) 1 else 0
        )
}
