/*
 * Groups integers with each value as its own key, so all equal values gather in one group.
 */
package com.obbevia.privatechat.ui.gameroom

internal class DetectComboRankGrouping(
    private val source: Iterable<Int>
) : Grouping<Int, Int>{

    override fun sourceIterator() = source.iterator();

    override fun keyOf(element: Int) = element
}
