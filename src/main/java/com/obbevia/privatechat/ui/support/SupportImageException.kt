package com.obbevia.privatechat.ui.support

/**
 * Live support photo failures carry only generic display text.
 */
class SupportImageException(
    val safeMessage: String,
) : IllegalStateException(safeMessage)
