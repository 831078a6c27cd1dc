package com.obbevia.privatechat.util

/**
 * Run one stage's database work and return its result.
 */
internal suspend fun runDatabaseAction(action: suspend () -> String): String {
    // Exceptions from action propagate unchanged; nothing here catches or retries them.
    return action()
}
