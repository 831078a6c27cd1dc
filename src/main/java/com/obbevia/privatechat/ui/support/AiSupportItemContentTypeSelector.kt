/*
 * Adapts a per-item content-type function into a lookup by index over items.
 */
package com.obbevia.privatechat.ui.support

class AiSupportItemContentTypeSelector(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = this.contentType.invoke(this.items[index])
}
