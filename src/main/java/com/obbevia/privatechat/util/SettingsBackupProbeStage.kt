/*
 * Binds a ChatRepository to ProblemChecker.backupSettingsProbe, callable later as a no-argument
 * suspend function returning String.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal class SettingsBackupProbeStage(
    private val repository: ChatRepository,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.backupSettingsProbe(repository)
}
