package com.obbevia.privatechat.util

import android.content.Context
import com.obbevia.privatechat.shared.data.ChatRepository

/**
 * Cleans up probe leftovers:
 *  - Old probe files
 *  - Stale repository probe chats
 * Returns both outcomes joined by a comma.
 */
internal class StaleProbeCleanup(
    private val context: Context,
    private val repository: ChatRepository,
) {
    suspend fun run(): String {
        // File cleanup runs before chat cleanup; if either throws, no combined outcome is
        // returned.
        val nativeOutcome = ProblemChecker.cleanupOldProbes(context)
        val chatOutcome = ProblemChecker.cleanupStaleChatProbes(repository)
        // Outcomes "a" and "b" give "a,b".
        return "$nativeOutcome,$chatOutcome"
    }
}
