/*
 * Exposes ProblemChecker's backup anchors probe as a suspend stage, returning its string
 * unchanged.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupAnchorsStage(repository: ChatRepository): String {
    return ProblemChecker.backupAnchorsProbe(repository)
}
