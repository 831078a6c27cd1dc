package com.obbevia.privatechat.shared

/**
 * Android implementation of platform-specific code.
 */
actual fun getPlatformName(): String = "Android"
