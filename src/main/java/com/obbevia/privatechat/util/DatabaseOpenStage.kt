package com.obbevia.privatechat.util

import android.content.Context

/**
 * Checklist stage: open the database.
 */
internal suspend fun databaseOpenStage(context: Context): String {
    // Passes the string result and any exception straight back to the caller.
    return ProblemChecker.databaseOpen(context)
}
