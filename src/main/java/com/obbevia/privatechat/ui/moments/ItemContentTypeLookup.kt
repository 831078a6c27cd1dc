package com.obbevia.privatechat.ui.moments

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Turns a position into its item's content type, which may be null. An index outside items
     * throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
