/*
 * Exposes ProblemChecker's backup moments probe as a suspend stage, returning its string
 * unchanged.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupMomentsStage(repository: ChatRepository): String {
    return ProblemChecker.backupMomentsProbe(repository)
}
