/*
 * Wraps ProblemChecker's backup archives display probe as a suspend stage, passing its string
 * through.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupArchivesDisplayStage(repository: ChatRepository): String {
    return ProblemChecker.backupArchivesDisplayProbe(repository)
}
