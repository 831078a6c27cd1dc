/*
 * Runs ProblemChecker's backup moment comments probe against the repository and returns its
 * string.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupMomentCommentsStage(repository: ChatRepository): String {
    return ProblemChecker.backupMomentCommentsProbe(repository)
}
