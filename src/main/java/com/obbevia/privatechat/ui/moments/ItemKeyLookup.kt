package com.obbevia.privatechat.ui.moments

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Turns a position into its item's key. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
