package com.obbevia.privatechat.ui.editor

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, because the list is read without a bounds check.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
