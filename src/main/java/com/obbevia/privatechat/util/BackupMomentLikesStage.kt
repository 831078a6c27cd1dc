/*
 * Forwards the repository to ProblemChecker's backup moment likes probe and returns its string.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupMomentLikesStage(repository: ChatRepository): String {
    return ProblemChecker.backupMomentLikesProbe(repository)
}
