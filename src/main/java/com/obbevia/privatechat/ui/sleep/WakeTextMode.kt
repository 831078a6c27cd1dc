/*
 * Two ways wake text is produced: Ai or Fixed.
 */
package com.obbevia.privatechat.ui.sleep

internal enum class WakeTextMode { Ai, Fixed }
