package com.obbevia.privatechat.ui.moments

object DefaultItemKey : (Any) -> Void? {
    /**
     * Returns null for every argument. The argument is never read.
     */
    override fun invoke(index: Any): Void? = null
}
