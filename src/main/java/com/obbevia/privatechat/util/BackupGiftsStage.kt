/*
 * Suspend stage that returns ProblemChecker's backup gifts probe result as is.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupGiftsStage(repository: ChatRepository): String {
    return ProblemChecker.backupGiftsProbe(repository)
}
