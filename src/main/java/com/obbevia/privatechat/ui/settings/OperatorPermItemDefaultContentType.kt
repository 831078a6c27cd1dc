package com.obbevia.privatechat.ui.settings

/** Returns null for every item. */
internal object OperatorPermItemDefaultContentType: (Any?) -> Nothing?
{
    /**
     * The Nothing? return type allows no result other than null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
