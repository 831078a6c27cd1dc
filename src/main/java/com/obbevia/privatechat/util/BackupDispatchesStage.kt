/*
 * Forwards the repository to ProblemChecker's backup dispatches probe and returns its text
 * unchanged.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupDispatchesStage(repository: ChatRepository): String {
    return ProblemChecker.backupDispatchesProbe(repository)
}
