/*
 * Runs ProblemChecker.backupMahjongProbe as a no-argument suspend function, passing the held
 * ChatRepository on every call.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal class MahjongBackupProbeStage(
    private val repository: ChatRepository,
) : suspend () -> String {
    override suspend fun invoke(): String = ProblemChecker.backupMahjongProbe(repository)
}
