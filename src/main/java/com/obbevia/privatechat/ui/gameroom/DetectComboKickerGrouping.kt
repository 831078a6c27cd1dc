/*
 * Groups integers with each value as its own key, so equal values share a group; for example,
 * eachCount() over 3, 3, 5 gives {3=2, 5=1}.
 */
package com.obbevia.privatechat.ui.gameroom

internal class DetectComboKickerGrouping(
    private val source: Iterable<Int>
) : Grouping<Int, Int>{

    override fun sourceIterator() = source.iterator();

    override fun keyOf(element: Int) = element
}
