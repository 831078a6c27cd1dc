/*
 * Delegates to ProblemChecker's backup memories probe, suspending until it yields its string.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupMemoriesStage(repository: ChatRepository): String {
    return ProblemChecker.backupMemoriesProbe(repository)
}
