/*
 * Binds a ChatRepository to ProblemChecker.backupSharedExperiencesProbe as a no-argument suspend
 * function returning String.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal class SharedExperiencesBackupProbeStage(
    private val repository: ChatRepository,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.backupSharedExperiencesProbe(repository)
}
