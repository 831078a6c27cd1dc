/*
 * Groups integers with each value as its own key, so equal values share a group.
 */
package com.obbevia.privatechat.ui.gameroom

internal class DetectComboWingGrouping(
    private val source: Iterable<Int>
) : Grouping<Int, Int>{

    override fun sourceIterator() = source.iterator();

    override fun keyOf(element: Int) = element
}
