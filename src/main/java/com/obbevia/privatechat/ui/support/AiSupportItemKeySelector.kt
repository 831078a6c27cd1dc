/*
 * Turns a per-item key function into a lookup by index; an index outside items throws.
 */
package com.obbevia.privatechat.ui.support

class AiSupportItemKeySelector(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = this.key.invoke(this.items[index])
}
