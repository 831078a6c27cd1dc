/*
 * Orders poker cards by rank alone, ascending; suit is ignored, so cards of equal rank tie.
 */
package com.obbevia.privatechat.ui.gameroom

internal class NewGameRankComparator : Comparator<PokerCard> {

    /**
     * 比较两张牌的等级。
     *
     * @return 返回-1,0,1的值。
     */
    override fun compare(a: PokerCard, b: PokerCard) =
        compareValues(
            a.rank,   // 先根据等级从小到大排序。
            b.rank
        )
}
