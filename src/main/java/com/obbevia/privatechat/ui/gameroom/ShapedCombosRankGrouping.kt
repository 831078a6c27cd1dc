/*
 * Groups integers with each value as its own key, so equal values land together.
 */
package com.obbevia.privatechat.ui.gameroom

internal class ShapedCombosRankGrouping(
    private val source: Iterable<Int>
) : Grouping<Int, Int>{

    override fun sourceIterator() = source.iterator();

    override fun keyOf(element: Int) = element
}
