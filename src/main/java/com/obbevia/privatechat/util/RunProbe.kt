package com.obbevia.privatechat.util

/**
 * Run one probe lane, returning its value or any throwable as data.
 */
internal suspend fun runProbe(block: suspend () -> Any?): Result<Any?> = runCatching { block() }
