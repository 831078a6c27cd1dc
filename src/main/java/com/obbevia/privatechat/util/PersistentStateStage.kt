/*
 * Passes both the Android context and the repository to ProblemChecker's persistent state probe,
 * returning its string.
 */
package com.obbevia.privatechat.util

import android.content.Context
import com.obbevia.privatechat.shared.data.ChatRepository

internal suspend fun persistentStateStage(context: Context, repository: ChatRepository): String {
    return ProblemChecker.persistentStateProbe(context, repository)
}
