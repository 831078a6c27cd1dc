/*
 * A key function that ignores its item and always returns null.
 */
package com.obbevia.privatechat.ui.support

object AiSupportNullItemKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?) = null
}
