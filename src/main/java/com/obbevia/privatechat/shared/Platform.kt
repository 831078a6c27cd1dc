package com.obbevia.privatechat.shared

/**
 * Android implementation of platform-specific code.
 */
fun getPlatformName(): String = "Android"
