/*
 * Groups a sequence of ranks by the rank itself, for counting how many of each rank occur.
 */
package com.obbevia.privatechat.ui.gameroom

internal class SmallestLeadRankGrouping(
    private val source: Iterable<Int>
) : Grouping<Int, Int>{

    override fun sourceIterator() = source.iterator();

    /**
     * Identity key: eachCount() on [2,6,6,6] gives {2=1, 6=3}.
     */
    override fun keyOf(element: Int) = element
}
