/*
 * Delegates to ProblemChecker's backup memory items probe and returns that string directly.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun backupMemoryItemsStage(repository: ChatRepository): String {
    return ProblemChecker.backupMemoryItemsProbe(repository)
}
