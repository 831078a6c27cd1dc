/*
 * Orders chapter configs by ascending id.
 */
package com.obbevia.privatechat.galgame_full

internal class ChapterListIdComparator : Comparator<ChapterConfig> {
    override fun compare(a: ChapterConfig, b: ChapterConfig): Int = compareValues(a.id, b.id)
}
