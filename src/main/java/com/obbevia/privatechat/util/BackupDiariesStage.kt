/*
 * Runs ProblemChecker's backup diaries probe on the given repository and returns its string.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupDiariesStage(repository: ChatRepository): String {
    return ProblemChecker.backupDiariesProbe(repository)
}
